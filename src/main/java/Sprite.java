/*
 * Runs one map object, either the player or a level sprite, with positions held as 16.16 fixed
 * point. readFrom picks frames by type and calls a setup method that fills the shared fields
 * rangeX, rangeY, anchorX, anchorY and spawnX, whose meaning differs by kind. Each tick
 * updateSprite dispatches on kind. Most moving kinds then call moveWithCollision, which reads
 * effect codes from layer 3 of World.currentMap and collision bits from layer 2. Effect codes go
 * to applyTileEffect, which can hand off to another sprite's interactWith to change zone or end
 * the level.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/*
 A map object (the player or a level sprite): loading from level data,
 movement with tile collision, interaction with the player and animation.
 Positions are 16.16 fixed point.
*/
public final class Sprite
{
	public Zone zone;
	public boolean onScreen;
	public int spawnId;
	public int kind;
	public int posX;
	public int posY;
	public int direction;
	public int flags; // 1 up, 2 down, 4 left, 8 right
	public int width;
	public int height;
public int frameTick;
public int velocity;
public Image[] frames; public int frame;
/**
 * Meaning depends on kind: fixed-point half-range for patrol and oscillate, frame delay for
 * droppers, target zone for kinds 8/9, order for kind 10.
 */
public int rangeX;
public int rangeY;
public int spawnX;
public int anchorX;
public int anchorY;
public int state;
/**
 * All seven ints are read before the switch so the stream stays aligned for the next record
 * whatever the type; unlisted types keep the other fields as they are.
 */
public final void readFrom(DataInputStream in,Zone w) throws IOException
	{
	zone=w; spawnId=in.readInt();
	int type=in.readInt(); int param1=in.readInt(); int param2=in.readInt(); int param3=in.readInt(); int param4=in.readInt();
	int param5=in.readInt();
		frames=GameMidlet.getImageGroup(kind=type, (byte)-1);
 // With no frames, width and height keep their previous values.
 if (frames!=null) {width=Renderer.doubleWidth(frames[0]); height=Renderer.doubleHeight(frames[0]); }
		

		switch (type) {
		case 1:
		case 2:
			setupOscillate(param1,param2,param3,param4); return;
		case 5:
			setupOscillate(param1,param2,param3,param4); return;
		case 3:
		case 4:
		setupPatrol(param1,param2,param3); return;
		case 6:
		case 7:
		setupDropper(param1,param2,param3,param4); return;
		case 10:
		setPosition(param1,param2,param3); return;
		case 8:
		case 9:
		setRange(param3,param4,param5); return;
		}

	}
public final void clearSprite() { kind=-1; frames=null; }
/**
 * Example: cellWidth 16, width 12, x=2 gives left 34; cellHeight 16, height 20, y=3 gives top 44,
 * so the bottom sits at 64, the base of row 3.
 */
public final void setTilePosition(int x,int y) { posX=(x*zone.background.cellWidth+(zone.background.cellWidth-width)/2)<<16; posY=((y+1)*zone.background.cellHeight-height)<<16; } // centred on the tile, standing on its bottom
/**
 * Strict comparisons, so a point on an edge is outside.
 */
public final boolean containsPoint(int x,int y){ int l=posX>>16; int t=posY>>16; if (x>l&&x<l+width&&y>t&&y<t+height) return true; return false; }
public final boolean isOnScreen()
{
 // Checks only x, with a margin of one width on each side of the camera span.
 int l=(posX>>16);	if (l-width>World.cameraX+Renderer.listY) return false; if (l+width<World.cameraX) return false; return true; 
}
public final void moveWithCollision() {
		 // x is the horizontal centre, used by every probe except the wall checks.
		 TileMap map=World.currentMap; int x=(posX>>16)+(width>>1); byte effect;
		 if ((effect=map.getValue(x,(posY>>16)+(height>>1),3))!=0&&applyTileEffect(effect)) return; // effect tile at the centre
		 if ((effect=map.getValue(x,posY>>16,3))!=0&&applyTileEffect(effect)) return; // effect tile at the top edge
		 int y; int bits; int offset;
		if ((flags&2)!=0) { // falling: land on slopes and solid tiles
		 y=(posY>>16)+height;
			 // Slope bit 0x80 above the foot while the foot is in the top quarter of its tile
			 // pulls y back; e.g. tileHeight 16, foot at 35: offset 3 < 4, so y becomes 29, inside
			 // the slope row.
			 if (((bits=(map.getValue(x,(y-World.tileHeight),2)&0xFF))&0x80)!=0&&(offset=y%World.tileHeight)<(World.tileHeight>>2)) y-=(offset<<1);
			// Landing sets velocity 0, which ends the fall in applyGravity and is what allows the
			// player to jump again.
			if ((bits=(map.getValue(x,y,2)&0xFF))!=-1) { if ((bits&0x80)!=0) { posY=( map.snapToGrid(x,y,bits)-height)<<16; velocity=0; } else  if ((bits&1)!=0) { posY=(map.snapToGrid(x,y,1)-height)<<16; velocity=0; } }
			}
	else if ((flags&1)!=0) { y=posY>>16; if ((bits=map.getValue(x,y,2))!=-1&&(bits&4)!=0) {  posY=map.snapToGrid(x,y,4)<<16; velocity=-1; } } // rising: stop at ceilings
	// Left wall bit 8 is checked before right wall bit 2; when both direction flags are set only
	// the left one is handled.
	if ((flags&4)!=0) { x=posX>>16; y=(posY>>16)+(height>>1); if ((bits=map.getValue(x,y,2))!=-1&&(bits&8)!=0) {  posX=map.snapToGrid(x,y,8)<<16; return; } }
	else
	if ((flags&8)!=0) { x=(posX>>16)+width; y=(posY>>16)+(height>>1); if ((bits=map.getValue(x,y,2))!=-1&&(bits&2)!=0) {  posX=(map.snapToGrid(x,y,2)-width)<<16; } }
}
public final void updateVertical() { applyGravity(1); }
// rises by velocity/2 pixels per frame while velocity is positive, then falls faster each frame
public final void applyGravity(int fallShift) {
	 // Example: velocity 20 rises 10 px, then 9, and so on; on reaching 0 it becomes -1. When
	 // falling the speed grows by one step per frame, with no cap here, until a landing resets it.
	 if (velocity>0) { flags|=1; posY-=(velocity>>1)<<16;  if (--velocity==0) { flags&=~(1); --velocity; } }
	else { flags|=2; posY+=((-velocity)>>fallShift)<<16; --velocity; }
}
 /**
  * Frame changes every 4 ticks: left uses 4..7, right 0..3.
  */
 public final void setFrameFromTick() { int i=frameTick>>2; if ((this.flags&4)!=0) { frame=((4+(i&3))); return; } if ((this.flags&8)!=0) { frame=(i&3); }  }
 public final void animateSide() {this.frame=(frameTick>>2&0x03); }
 public final void animateToggle() { this.frame=(frameTick>>2&0x01); }
/**
 * State 2 uses frames 7..9; in the air direction 4 picks 0..2, any other direction 10..12, split
 * at velocity ±8.
 */
public final void chooseFrame() { if (state==2) { frame=(7+(velocity>>1)%3); return; }
	if (velocity!=0) // jumping or falling
	{ switch (direction){
		case 4: if (velocity<-8) frame=2;	else if (velocity>8) frame=0;		else frame=1;
		return; default:
		 if (velocity<-8) frame=12;	else if (velocity>8) frame=10;		else frame=11;
		}  			return;	}

	// flags equals direction only while moving the way it faces; the walk cycle is 3,4,5,4 for
	// left and 13,14,15,14 for right.
	if (flags==direction) { int t=frameTick>>2; 	int []seq; seq=new int[]{3,4,5,4}; if ((this.flags&4)!=0) { frame=(seq[t%4]); } else if ((this.flags&8)!=0) { frame=(10+seq[t%4]); } else { frame=(6); } return; }
	switch (direction) {
				case 4: frame=(6); return;
				case 8: frame=(16); return;
			default: frame=(6); return;
			}
	} 
public final void updateSprite(){
	onScreen=isOnScreen();
	// Kinds 8, 9, 10 and cleared sprites have no per-tick update; they act only through
	// interactWith.
	switch (kind) {
	 case 0: applyPlayerInput(); break;
		case 1:
case 2: updateBounce(); break;
	case 3:
	case 4: updateMoving(); break;
	case 5: updateSwing(); break;
	case 7: case 6:
	updateDropper(); break;
	}; }
public final boolean applyTileEffect(int effect) { // negative values refer to a sprite of the zone
	if (effect<0) return World.getSpriteById(effect).interactWith(this);
// A true result makes moveWithCollision stop for this tick.
switch (effect){
	case 2: return checkPlayerNear(this);
	case 1: return onPlayerTouch(this);
	case 3: return knockBack(this); }
return false;
}
public final boolean interactWith(Sprite actor){
switch(kind)
{case 8:
case 9: return tryEnter(actor); 
case 10: return markTriggered(actor);}
	return false;}
public final boolean onPlayerTouch(Sprite s) { if (s.kind==0) { World.killPlayer(); return true; } return false; }
/**
 * Returns false so the rest of collision still runs after the push.
 */
public final boolean knockBack(Sprite s){ s.flags|=4; s.velocity+=(14); return false;}
public final void applyPlayerInput()
{
// Flags are rebuilt from input each tick; input is ignored while the player is in state 2.
flags=0; if (World.player.state!=2) {  int keyspressed=GameController.keysPressed;
 // Key bits 2 and 4 add a jump to a left or right move.
 if ((2&GameController.keysPressed)!=0) keyspressed|=0x11;
if ((4&GameController.keysPressed)!=0) keyspressed|=0x21;
if ((keyspressed&0x10)!=0) {
// Example: facing right and pressing left, direction becomes 0 on one tick and 4 on the next, and
// movement begins only then.
if (this.direction!=4) if (this.direction==0) this.direction=4; else this.direction=0; // turning costs one step
if (this.direction==4){
	this.frameTick=(this.frameTick+1)&0x0F; this.flags|=4; this.direction=4;
// 262144 is 4 px in 16.16.
posX-=262144;
}}
if ((keyspressed&0x20)!=0) {
if (this.direction!=8) { { if (this.direction==0) this.direction=8; else this.direction=0; } }
if (this.direction==8) { this.frameTick=(this.frameTick+1)&0x0F;
this.flags|=8; this.direction=8;
posX+=262144; }
}
// Jumps only with velocity 0, i.e. when standing.
if ((keyspressed&1)!=0&&velocity==0) this.velocity=20;
}
// Frame is chosen from the old velocity, then gravity moves, then collision corrects.
this.chooseFrame();
	updateVertical();
	moveWithCollision();
	 }
public final void resetSprite() {
	spawnId=posX=posY=flags=rangeY=rangeX=anchorX=anchorY=spawnX=state=velocity=frameTick=frame=direction=kind=0;
	frames=GameMidlet.getImageGroup(kind,(byte)-1);
 // Requires kind 0 to have at least one frame.
 width=Renderer.doubleWidth(frames[0]); height=Renderer.doubleHeight(frames[0]);
}
public final void setupPatrol(int tx,int ty, int range) // walks back and forth around its start tile
{	setTilePosition(tx,ty); rangeX=range*zone.background.cellWidth<<16; anchorX=posX; anchorY=8; flags=anchorY; }
public final void updateMoving()
{
if (onScreen&&World.player.containsPoint((posX>>16)+width/2,(posY>>16)+height/2))
{
World.killPlayer(); return; }
// Passing either bound reverses the direction.
if (posX<anchorX-(rangeX)) { flags=8; anchorY=flags; }
if ((posX>anchorX+(rangeX))) {flags=4; anchorY=flags; }
if ((flags&(8))!=0) posX+=262144;if ((flags&(4))!=0) posX-=262144;
 if (onScreen) { frameTick=(frameTick+1)&0x0F; switch (this.kind) {
	case 3: setFrameFromTick(); break;
	case 4: animateSide();break;
 case 5: animateToggle(); break; }} 
updateVertical(); moveWithCollision();	}
public final boolean markTriggered(Sprite actor)
{ if (actor.kind==0) rangeY=1; return false;  }
public final void updateSwing() {
if (onScreen&&World.player.containsPoint((posX>>16)+width/2,(posY>>16)+height/2)) { World.killPlayer(); return; }
// If either range is zero the sprite stays still.
if (rangeX!=0&&rangeY!=0){
 if (posX<anchorX-rangeX) { flags&=~(4); flags|=8; } else
   if (posX>anchorX+rangeX) { flags&=~(8); flags|=4; }
 if (posY<anchorY-rangeY) { flags&=~(1); flags|=2; } else
   if (posY>anchorY+rangeY) {flags&=~(2); flags|=1; }
  // 131072 is 2 px in 16.16.
  if ((flags&8)!=0) posX+=131072; else
   if ((flags&4)!=0) posX-=131072;  if ((flags&2)!=0) posY+=131072; else
   if ((flags&1)!=0) posY-=131072;
}       if (onScreen) { frameTick=(frameTick+1)&0x0F; this.frame=(frameTick>>1)%(this.frames.length); }
}
public final void setupOscillate(int tx,int ty,int rx,int ry) // moves within a box around its start tile
{ setTilePosition(tx,ty); rangeX=rx*zone.background.cellWidth<<16; rangeY=ry*zone.background.cellHeight<<16; anchorX=posX; anchorY=posY; flags=10; }
public final void updateBounce() { // collected when the player touches it
if (onScreen&&World.player.containsPoint((posX>>16)+width/2,(posY>>16)+height/2)) { World.player.state=3; World.player.frameTick=16;
   // clearSprite sets kind -1, so updateSprite no longer moves or collects it.
   World.accrueLives(2); clearSprite();
 return; }
if (rangeX!=0&&rangeY!=0){
 if (posX<anchorX-rangeX) { flags&=~(4); flags|=8; } else if (posX>anchorX+rangeX) {
   flags&=~(8); flags|=4; }
 if (posY<anchorY-rangeY) {
   flags&=~(1); flags|=2; } else if (posY>anchorY+rangeY) {flags&=~(2); flags|=1; }
 if ((flags&8)!=0) posX+=131072; else if ((flags&4)!=0) posX-=131072; if ((flags&2)!=0) posY+=131072; else if ((flags&1)!=0) posY-=131072; } if (onScreen) { frameTick=(frameTick+1)&0x0F; this.frame=(frameTick>>1)%(this.frames.length); }
}
public final void setupDropper(int tx,int ty, int frameDelay, int p2 )
{ setTilePosition(tx,ty); rangeX=frameDelay; spawnX=tx; anchorX=ty; } 
public final void updateDropper() { // plays its frames, then drops from its start tile
	if (onScreen&&containsPoint((World.player.posX>>16)+World.player.width/2,(World.player.posY>>16)+World.player.height/2))
{ World.killPlayer(); return; }
// Example: delay 5 advances a frame every 5 ticks; after the last frame it returns to the start
// tile and falls 6 px per tick until landing sets velocity 0 and the cycle restarts.
if (velocity==0) { frameTick=(frameTick+1)%(rangeX); if (frameTick==0) { frame++; if (frame>=this.frames.length) {
 setTilePosition(spawnX,anchorX); velocity=1; flags=2; frame=(0); } } }
else { posY+=393216; }
moveWithCollision(); }
public final void setRange(int targetZone, int tileX, int tileY)
{ this.rangeX=targetZone; this.rangeY=tileX; this.spawnX=tileY; }
public final boolean tryEnter(Sprite actor) // moves the player to another zone, or ends the level for 127
		{ if (actor.kind==0&&(kind==9||(GameController.keysPressed&0x100)!=0)) {
		if (rangeX!=127) { World.setZone(World.zones[rangeX],rangeY,spawnX); actor.direction=0; actor.flags=0; return true;
		} else { World.player.state=1; return true; } } return false; }
public final void setPosition(int tileX, int tileY, int order) { this.posX=(tileX); this.posY=(tileY); this.rangeX=order; this.rangeY=(0); }

/**
 * Returns true only while key bit 8 is pressed; key bit 1 clears all key state instead.
 */
public final boolean checkPlayerNear(Sprite actor) { if (actor.kind==0) { if ((GameController.keysPressed&8)!=0) return true; else if ((GameController.keysPressed&1)!=0) GameController.clearKeys(); } return false; }
}

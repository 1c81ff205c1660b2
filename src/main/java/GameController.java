import javax.microedition.lcdui.Image;

// Screen state machine, menu navigation, key state, background particles and level progression.

public final class GameController {
    
    // target states of the menu entries, one row per menu screen (states 16..19)
    private static final byte[][] targetTable=new byte[][]{{19,32,2,1,127},{97,3,-4,-6},{-1,-5,16,127},{-1,-1,-1,-1,-1}};
    public static final int[][]  frameRanges = new int[][] {
    	    {57, 74},
    	    {97, 101},
    	    {88, 92},
    	    {80, 88},
    	    {74, 78},
    	    {78, 80},
    	    {53, 57},
    	    {92, 97}
    	};
    public static byte screenState=96;
    public static byte pendingState=96;
    public static byte transitionTimer=8; // transition phase counter
    public static boolean transitioning=true;
    public static byte loadProgress=-1;
    public static int frameCounter=0;
    public static int keysPressed=0;
    public static int maxIndex=0;
    public static int selectedIndex=0;
    public static byte[] menuTargets=null;
    public static int[] selectionTimers=new int[6];
    public static short[][] particles=new short[2][24]; // [0] x positions, [1] y positions of the background dots
    public static byte returnState=0;
    public static boolean active=true;
    public static byte highestLevel=0;
    public static int bestScore=0;
    public static int score=0;
    public static byte levelIndex=0; // current level index
    private static int pressedKeys=0;
    private static int heldKeys=0;
    private static int previousKeys=0;
    /**
     * With instant the timer starts at 0 and needs nine advanceTransition calls to pass 8;
     * otherwise the screen switches on the next call.
     */
    public static final void requestState(byte newState, boolean instant) // ignored while a transition is running
{       
		if(transitioning) {
			return;
		}
        // 0 marks that no state is pending, so it can never be requested; asking for the current
        // screen does nothing.
        if (newState==screenState||newState==0) return;
        pendingState=newState;
        transitionTimer=instant?(byte)0:(byte)8;
		transitioning=true;
}

	public static final void runStateEntry() // sets up the screen that has just become active
		{
		// frameCounter restarts so handleTimeout counts frames on this screen; keys are cleared so
		// the press that caused the switch does not act again here.
		frameCounter=0; loadProgress=-1; clearKeys();
		// Any failure below, such as a missing image, silently skips the rest of this setup.
		try {
		if (screenState>=32)
		{GameMidlet.loadTextTable(6); GameMidlet.gameScreen.setSoftKeyImages(1,2);	} else{
		if (screenState>=16) // menu screens
		{GameMidlet.gameScreen.setSoftKeyImages(0, ((screenState==19)?2:-1));
		// targetTable has rows only for states 16 to 19.
		setMenu(targetTable[screenState-16],-1); GameMidlet.loadTextTable(screenState-16);
		if (screenState==16) {selectedIndex=targetTable[0].length-1; // highlight the entry leading to the previous screen
		for (; selectedIndex>0&&targetTable[0][selectedIndex]!=returnState; selectedIndex--); }
		}
		else if (screenState>=1) // text screens
		{GameMidlet.gameScreen.setSoftKeyImages(-1,2); Renderer.scrollOffset=0; GameMidlet.loadWrappedText(screenState==1?4:5,Renderer.screenWidth-Renderer.menuWidth-Renderer.listY);}
		else GameMidlet.gameScreen.setSoftKeyImages(-1,-1);
		}
		switch(screenState)
			{
			case 1:
			case 32: returnState=16; break;
			// State 17 keeps its last entry out of the selection.
			case 17: maxIndex--; break;
			// Only levels up to the highest reached are selectable; after the last level
			// highestLevel is 5 while the row has indexes 0 to 4, which the bounds check in
			// processInput covers.
			case 19: maxIndex=highestLevel; selectedIndex=levelIndex; break;
			case 33:
			case 34: returnState=16; break;
			case 35:
			case 36:
			// The run's score is its cube count; the next screen depends on whether it beat the
			// best score.
			score=World.cubes; returnState=updateBestScore()?(byte)33:(byte)34;
			GameMidlet.loadTextTable(7); GameMidlet.gameScreen.setSoftKeyImages(1, 2);
			for (int i=0; i<24;i++){resetParticle(i);}
			break;
			case 96: returnState=16;
			Renderer.titleLogo=Image.createImage("/s.png");
			break;
			case 97: GameMidlet.gameScreen.setSoftKeyImages(-1, 3);
			break;
			}
		}
catch(Throwable e){}
	}
private static final void prepareTransition() // called before leaving the current screen
	{
	// The screen being left becomes returnState, which runStateEntry may overwrite for the new
	// screen.
	returnState=screenState; Renderer.menuItems=null; Renderer.titleLogo=null;
	switch (screenState) {
		// The chosen entry becomes the level to play.
		case 19: levelIndex=(byte)selectedIndex; if (selectedIndex>0) return;
		selectedIndex=0;
			break;
				case 97: Renderer.screenHeight=GameMidlet.gameScreen.getHeight();
				Renderer.screenWidth=GameMidlet.gameScreen.getWidth();
				selectedIndex=0;
		return;
	}
	}
public static final void advanceTransition()
	{
	// counts up while leaving a screen, switches once past 8, then counts down to 0
	if (screenState==pendingState) transitionTimer--; else transitionTimer++;
	// State 127 skips entry setup; updateGame ends the application on it.
	if (transitionTimer>8){prepareTransition(); if (pendingState<0) resolveNextState(); screenState=pendingState; if(pendingState==127) return; runStateEntry(); Renderer.layoutScreen(); GameScreen.lastTickTime=System.currentTimeMillis();}
	// Setting pendingState to 0 and transitioning to false lets requestState accept the next request.
	if (transitionTimer<=0) {pendingState=0; transitioning=false; if(screenState==96) new Thread(GameMidlet.instance).start();}
	} 
private static final void resolveNextState() 
	{
	switch (pendingState) // negative states are actions that pick the real target state
		{
					case -4:
					score=World.cubes; pendingState=updateBestScore()?(byte)33:(byte)18;
						break;
						case -2:
						pendingState=advanceLevel()?(byte)97:(byte)36;
						return;
					case -5:
							levelIndex=0;
					// -5 falls through, so it restarts from level 0.
					case -1:
								restartLevel();
								pendingState=97;
								return;
					case -3:
					pendingState=97;
					World.killPlayer();
					return;
		}
	} 
public static final boolean updateBestScore(){ if (score>bestScore) {bestScore=score; GameMidlet.saveSettings(); return true; } return false; } // true if a new best score was reached
public static final void restartLevel()
{	
      GameMidlet.invincible=(keysPressed&2)!=0;
      if (GameMidlet.alwaysInvincible) { GameMidlet.invincible=true; }
	// Decrementing first makes advanceLevel reload the same level; level 0 goes through -1 back to
	// 0.
	score=0; World.cubes=0; World.zoneTimer=0; World.lives=3 ;levelIndex--; advanceLevel();
}
public static final boolean advanceLevel() // loads the next level, false after the last one
{
			levelIndex++;
			// highestLevel is raised before the range check, so finishing the last level stores 5.
			if (highestLevel<levelIndex) {highestLevel=levelIndex; GameMidlet.saveSettings(); }
			// Levels 0 to 4 exist; past the last one the index wraps to 0 and nothing is loaded.
			if (levelIndex>=5) {levelIndex=0; return false; }
			  World.clearWorld();
	          // The old level is cleared and collected first so its memory can be reclaimed before
	          // the next one is read.
	          System.gc();
			  World.loadLevel("/l"+levelIndex);
			    if (Renderer.backgrounds!=null){
			  Renderer.backgroundIndex=(levelIndex>3?1:0);
	          // How far the background exceeds the screen, e.g. 480 wide on a 240 screen gives
	          // 240.
	          Renderer.parallaxX=Renderer.backgrounds[Renderer.backgroundIndex].getWidth()-Renderer.screenWidth;
			  Renderer.parallaxY=Renderer.backgrounds[Renderer.backgroundIndex].getHeight()-Renderer.screenHeight;
			    }
			  return true;
}
public static final void setMenu(byte[] items,int lastIndex) 
{
	// A negative lastIndex makes every entry selectable.
	menuTargets=items; maxIndex=(lastIndex<0)?(menuTargets.length-1): lastIndex;
	for (int i=0; i<24; i++){
	// Only dots that have left the top are respawned, so moving dots carry on across menu changes.
	if(particles[1][i]<=0) initParticle(i);	}
	// The timer array only grows; when reused every slot is zeroed.
	if (selectionTimers==null||selectionTimers.length<menuTargets.length) selectionTimers=new int[menuTargets.length];
	else for (int i=0; i<selectionTimers.length; i++){  selectionTimers[i]=0;	}
}
public static final void processInput()
{
		GameController.frameCounter++;
		GameController.keysPressed=(GameController.screenState==97)?takePressedKeys():takeNewKeys(); // held keys during play, fresh presses elsewhere
if (GameController.screenState>=96||GameController.screenState==36)
{ switch (GameController.screenState){
     	       	case 36: handleTimeout(200); return;
     case 96: if (GameController.transitionTimer==-128) requestState((byte)16,true); return;
     	case 97: updateGameplay(); return;
}
}
if (GameController.screenState>=16&&GameController.screenState<32) updateParticles(true);
if (GameController.screenState>=16&&GameController.screenState<32) {
if (GameController.screenState==19) if ((GameController.keysPressed&0x400)!=0) {	 requestState((byte)16,true); return;}
if ((GameController.keysPressed&1)!=0) GameController.selectedIndex--;  if ((GameController.keysPressed&8)!=0) GameController.selectedIndex++;
// wrap the selection around
if (GameController.selectedIndex>GameController.maxIndex) GameController.selectedIndex=0; else { if (GameController.selectedIndex<0) GameController.selectedIndex=GameController.maxIndex; }
// 0x700 is any of the three select keys; the bounds check matters on state 19, where maxIndex can
// reach 5 with only 5 entries.
updateSelectionHighlight(); if ((GameController.keysPressed&0x700)!=0&&GameController.selectedIndex < menuTargets.length) { requestState(menuTargets[GameController.selectedIndex], true); }
return;
} else { if (GameController.screenState>=1) { updateParticles(false); 
// Keys 1 and 8 scroll two text lines, 0x10 and 0x20 a full screen.
if ((GameController.keysPressed&1)!=0) Renderer.scrollOffset-=Renderer.fontHeight<<1;  if ((GameController.keysPressed&8)!=0) Renderer.scrollOffset+=Renderer.fontHeight<<1;
if ((GameController.keysPressed&0x10)!=0) Renderer.scrollOffset-=Renderer.screenHeight;  if ((GameController.keysPressed&0x20)!=0) Renderer.scrollOffset+=Renderer.screenHeight; }
}
// Text screens and state 0 go back to returnState on a select key.
if ((GameController.keysPressed&0x700)!=0) requestState(GameController.returnState, true);
}
public static final void updateParticles(boolean moving)
	{
        // particles move upwards, each group of 8 a little faster
        short step=(short)((GameController.screenState<96)?3:30);
	
        // step starts at 3 and grows at i 0, 8 and 16, so the groups rise 4, 5 and 6 pixels per
        // call (31, 32, 33 from state 96 on).
        for (short i=0; i<24; i++) { if ((i&0x07)==0) step++;
			// When not moving, dots past the top are left there.
			if (particles[1][i]<=0&&moving) initParticle(i); else
            particles[1][i]-=step; }
	}
public static final void initParticle(int i) // random position below the screen
{       
		particles[0][i]=(short)GameMidlet.randomBelow(Renderer.screenWidth);	particles[1][i]=(short)(Renderer.screenHeight+GameMidlet.randomBelow(Renderer.screenHeight>>2));
} public static final void resetParticle(int i){
	particles[0][i]=(short)GameMidlet.randomBelow(Renderer.screenWidth);
	// All dots start exactly on the bottom edge, so they rise together.
	particles[1][i]=(short)Renderer.screenHeight;	
}
public static final void updateGame()
{
	GameController.frameCounter++;        	        	  	        	
	GameController.advanceTransition();
	// Key state is dropped on every call here.
	GameController.clearKeys();
	if (GameController.screenState>=16) { GameController.updateSelectionHighlight();  }
	GameController.updateParticles(GameController.screenState>=16&&GameController.screenState<96);
	if(GameController.screenState==127) { GameScreen.running=false; GameMidlet.instance.notifyDestroyed(); return; } 

}
public static final void updateGameplay() // one tick of the running level
{
	if ((GameController.keysPressed&0x400)!=0) {
		GameController.requestState((byte)17, false);
	return;
	}
	Sprite player;
	// State 2 lasts until velocity is 0 or below; then the player restarts at the latest flag.
	if ((player=World.player).state==2&&player.velocity<=0) {
		player.state=0;
		World.centerOn(World.findLatestFlag());
	}
   else { if (player.state==1) {GameController.requestState((byte)-2, false); return; }}
	World.updateCamera();
	player.updateSprite();
	for (int i=0; i<World.currentZone.sprites.length; i++)  { World.currentZone.sprites[i].updateSprite();  }
	World.zoneTimer++;
}
private static final void handleTimeout(int frames) // leaves the screen on a key press or after that many frames
{
			if ((GameController.keysPressed&0x700)!=0||GameController.frameCounter>frames) GameController.requestState(GameController.returnState, true);
}
private static final void updateSelectionHighlight()
{
			// The selected entry reaches 256 in 8 frames; others lose 16 per frame, and as values
			// stay multiples of 16 they land on 0 exactly.
			if  (selectionTimers!=null) for (int i=0; i < selectionTimers.length; i++)
			{
				if (GameController.selectedIndex ==i) { if (selectionTimers[i]<256) selectionTimers[i]+= 32; else selectionTimers[i]=256; } // fade in the selected entry
				else if (selectionTimers[i] > 0) selectionTimers[i]-=16; // fade out the others
				else selectionTimers[i]=0;
			}			
}

public static final void addKeys(int keys){ pressedKeys|=keys; heldKeys|=keys;  }
/**
 * Only heldKeys is cleared, so a press released before the next read is still reported once.
 */
public static final void releaseKeys(int keys) { heldKeys&=~keys; }
private static final int takePressedKeys(){
		// Keys still held are carried into the next read.
		int pk=pressedKeys;			pressedKeys=heldKeys;		return pk;}
public static final int takeNewKeys(){ // keys pressed since the previous call
		int pk=takePressedKeys();
		// Bits set now but not in the previous read, so a held key counts once.
		int nk=~previousKeys&pk; previousKeys=pk;	return nk;}
/**
 * Held keys are forgotten too, so a key held across this call counts again only after a new press.
 */
public static final void clearKeys() { previousKeys=pressedKeys=heldKeys=0; }
}

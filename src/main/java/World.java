/*
 * Static world state: tile maps, zones, the player sprite, the camera, lives and cubes. loadLevel
 * reads the foreground maps, background maps and zones in that order from one resource stream. It
 * then resets the player and places it at the start flag through centerOn and setZone. setZone
 * rebuilds zoneIndex so that getSpriteById can turn a spawn id into an index in the current zone.
 * updateCamera is called per frame to follow the player, and clearWorld drops the loaded data.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class World {

   public static Image tileImages[];
   public static int tileWidth;
   public static int tileHeight;

   public static Zone zones[];

   public static TileMap backgroundMaps[];
   public static TileMap foregroundMaps[];

   public static final byte zoneIndex[] = new byte[0x80];

   public static Zone currentZone;
   public static TileMap currentMap;
   public static TileMap currentForeground;

   public static int cameraX = 0;
   public static int cameraY = 0;

   public static Sprite player = null;
   public static int scrollOffset = 0;
   public static int zoneTimer = 0;

   public static int lives = 3;
   public static int cubes = 0;
   public static int leadX = 0;
   public static int lookDown = 0;

   public static final Sprite getSpriteById(int id) {
      // Ids are offset by 0x80, so they must lie in -128..127. An id absent from the current zone
      // reads whatever an earlier zone or the default 0 left there.
      return currentZone.sprites[zoneIndex[id + 0x80]];
   }

   public final static Sprite findLatestFlag() {

      Sprite found = null;
      Sprite sprite = null;

      for(int i = 0; i < zones.length; i++) {

         for(int k = 0; k < zones[i].sprites.length; k++) {

            sprite = zones[i].sprites[k];

            // Keeps the kind-10 sprite with rangeY 1 and the largest rangeX across all zones.
            // Because the test is >=, the later one wins a tie.
            if(sprite.kind == 10 && sprite.rangeY == 1) {
               if(found == null || sprite.rangeX >= found.rangeX) {
                  found = sprite;
               };
            };

         };
 
      };

      if(found == null) 
         found = findStartFlag();

      return found;
   }

   public final static Sprite findStartFlag() {

      Sprite found = null;
      Sprite sprite = null; 

      for(int i = 0; i < zones.length; i++) {

         for(int k = 0; k < zones[i].sprites.length; k++) {

            sprite = zones[i].sprites[k];

            if(sprite.kind == 10) {
               // Strict < keeps the first of equal rangeX. Returns null when no kind-10 sprite
               // exists, and centerOn then falls back to zones[0] at 0,0.
               if(found == null || sprite.rangeX < found.rangeX) {
                  found = sprite;
               };
            };

         };

      };

      return found;
   }

   public final static void updateCamera() {

      // Each call shifts leadX a sixteenth of the screen width toward the facing side, clamped to
      // a third. For a 240-pixel width that is 15 per call and at most ±80.
      if(player.direction == 4) 
         leadX -= Renderer.screenWidth >> 4;

      if(player.direction == 8) 
         leadX += Renderer.screenWidth >> 4;

      int maxLeadX = Renderer.screenWidth / 3;

      if(leadX > maxLeadX) 
         leadX = maxLeadX;
      else if(leadX < -maxLeadX) 
         leadX = -maxLeadX;

      // While bit 0x08 is held, lookDown grows by the same step up to two thirds of the screen
      // height. After release it shrinks by one step per call.
      if((GameController.keysPressed & 0x08) != 0)
         lookDown += Renderer.screenWidth >> 4;

      int maxLookDown = Renderer.screenHeight * 2 / 3;

      if(lookDown > maxLookDown)
         lookDown = maxLookDown;
      else if(lookDown < 0)
         lookDown = 0;

      if(((GameController.keysPressed & 0x08) == 0) && lookDown > 0) 
         lookDown -= Renderer.screenWidth >> 4;

      // posX is 16.16 fixed point, so >>16 gives pixels. The sprite is centred in a span of
      // Renderer.listY pixels, and the result is clamped to stay inside the map.
      cameraX = (player.posX >> 16) + (player.width - Renderer.listY)/2 + leadX;

      if(cameraX < 0) {
        cameraX = 0;
      } else {
         int maxX = currentMap.pixelWidth - Renderer.listY;
         if(cameraX >= maxX)
           cameraX = maxX;
      };

      // The view sits a quarter screen above the centred position, pushed down by lookDown, and is
      // clamped like X.
      cameraY = (player.posY >> 16) + (player.height - Renderer.listAnchor)/2
         - Renderer.screenHeight/4 + lookDown;

      if(cameraY < 0) {
         cameraY = 0;
      } else {
         int maxY = currentMap.pixelHeight - Renderer.listAnchor;
         if(cameraY >= maxY)
            cameraY = maxY;
      };

      // Grows by the zone's speed every call and is never reset here.
      scrollOffset += currentZone.speed;

      return;
   }

   public static final void centerOn(Sprite sprite) {
      if(sprite == null) {
         setZone(zones[0], 0, 0);
      } else {
         setZone(sprite.zone, sprite.posX, sprite.posY);
      };

      return;
   }

   public static final void setZone(Zone zone, int x, int y) {

      currentZone = zone;
      currentForeground = zone.foreground;
      currentMap = zone.background;


      for(int i = 0; i < zone.sprites.length; i++) {
         // Entries left by other zones are not cleared, only overwritten.
         zoneIndex[zone.sprites[i].spawnId + 0x80] = (byte)i;
      };

      player.zone = zone;
      player.setTilePosition(x, y);

      // Clears both direction and flags to 0.
      player.direction = 0;
      player.flags = player.direction;

      return;
   }

   public static final void killPlayer() {
      killPlayerChecked(false);
      return;
   }

   public static final void killPlayerChecked(boolean force) {

      // Skipped while invincible unless forced. A player already in state 0x02 is left alone, so one
      // death costs only one life.
      if(!GameMidlet.invincible || force) {

         if(player.state == 0x02)
            return;
   
         player.velocity = 10;
         player.state = 0x02;

         // With no lives left, no life is taken and state 0x23 is requested instead.
         if(lives > 0) {
            --lives;
         } else {
            GameController.requestState((byte)0x23, true);
         };
   
      };

      return;
   }

   public static final void accrueLives(int count) {
      // Grants one life per four accumulated cubes across calls; e.g. cubes 3, then +2 gives 5 and
      // one life.
      for(; count > 0; --count) {
        ++cubes;
        if(cubes % 4 == 0) ++lives;
      };

      return;
   }

   public static final void loadLevel(String path) {

      // Needs tileImages[0] to be loaded before the level is read.
      tileWidth = Renderer.doubleWidth(tileImages[0]); 
      tileHeight = Renderer.doubleHeight(tileImages[0]); 

      DataInputStream stream = null;

      try {

         // The lookup goes through String's class, so a name without a leading slash resolves
         // inside that class's package. The leading UTF string is read and discarded.
         stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         stream.readUTF();

         int i = stream.readInt();

         // With a count of 0, the arrays keep their previous contents.
         if(i > 0) foregroundMaps = new TileMap[i];

         for(int k = 0; k < i; k++) {
            foregroundMaps[k] = new TileMap();
            foregroundMaps[k].load(stream, tileWidth, tileHeight, 1);
         };
   
         // loadProgress moves through 0x5f, 0x6e and 0x7f as each stage of the file is read.
         GameController.loadProgress = 0x5f;
         i = stream.readInt();
         if(i > 0) backgroundMaps = new TileMap[i];

         for (int k = 0; k < i; k++) {
            backgroundMaps[k] = new TileMap();
            backgroundMaps[k].load(stream, tileWidth, tileHeight, 4);
         };

         GameController.loadProgress = 0x6e;

         // Zones come last because Zone.load indexes into both map arrays.
         zones = new Zone[i = stream.readInt()];
         for(int k = 0; k < i; k++) {
            zones[k] = new Zone();
            zones[k].load(stream, foregroundMaps, backgroundMaps);
         };

         GameController.loadProgress = 0x7f;

         // The player object is reused across levels and only reset.
         if(player == null)
            player = new Sprite();

         player.resetSprite();
         centerOn(findStartFlag());

      } catch(IOException e) {

      } finally {
         try {
            // Errors while closing are ignored.
            stream.close();
         } catch(Exception ex) {

         };
      };
   }

   public static final void clearWorld() {

      // The player, lives, cubes and camera are left as they are.
      tileWidth = tileHeight = 0;

      for(int i = zoneIndex.length - 1; i > -1; i--)
         zoneIndex[i] = 0;

      zones = null;
      
      foregroundMaps = backgroundMaps = null;

      currentZone = null;
      currentForeground = currentMap = null;

      return;
   }
}

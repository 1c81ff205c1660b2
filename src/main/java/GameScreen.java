/*
 * Full-screen canvas that runs the game loop and turns key events into action bits for
 * GameController. run() works out how many 40 ms ticks have passed, with at most 5 per pass, and
 * calls updateGame or processInput once per tick. It then asks for a repaint and waits until paint
 * sets frameDone. paint gives the Graphics to Renderer and then draws the soft-key icons chosen by
 * setSoftKeyImages in the bottom corners.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

   public static boolean running = true;
   public static long lastTickTime = System.currentTimeMillis();
   public static boolean frameDone = false;

   public static int leftIndex = -1;
   public static int rightIndex = -1; 

   public GameScreen() {
      super();
      setFullScreenMode(true);
   }

   public final void paint(Graphics g) {
      try {

         Renderer.graphics = g;
         if(GameController.screenState >= 0x60) {
            Renderer.render();
         } else {
            Renderer.renderOverlay();
         };

         // Undoes any translation the renderer left behind, so the icons are placed in screen
         // coordinates.
         g.translate(-g.getTranslateX(), -g.getTranslateY());

         if(leftIndex > -1)
            g.drawImage(
               Renderer.iconImages[leftIndex], 
               0,
               Renderer.screenHeight,
               Graphics.BOTTOM | Graphics.LEFT
            );

         if(rightIndex > -1)
            g.drawImage(
               Renderer.iconImages[rightIndex],
               Renderer.screenWidth,
               Renderer.screenHeight,
               Graphics.BOTTOM | Graphics.RIGHT
            );

      } catch(Exception e) {

      }

      // Set even when rendering threw, because run() waits on this flag and would otherwise spin
      // forever.
      frameDone = true;
   }

   public final void keyPressed(int code) {
      GameController.addKeys(toGameAction(code));
      return;
   }

   public final void keyReleased(int code) {
      GameController.releaseKeys(toGameAction(code));
      return;
   }

   private final int toGameAction(int code) {

      // Only when the right icon came from setSoftKeyImages(…, 2) does key -12 act as bit 1024.
      if(rightIndex == 0x77 + 2 && code == -12)
         return 1024;

      switch(code) {
         case -61: return 0x10;
         case -62: return 0x20;
         case -60: return 0x08;
         case -59: return 0x01;
         case -1: return 0x200;
         // Returning 0 here keeps these keys away from the getGameAction fallback below.
         case '9': case '7': return 0x0;
         case '1': return 0x2;
         case '3': return 0x4;
         case '5': case -26: return 0x100;
         case -4: return 1024;
      }

      // Fallback through the MIDP game actions UP=1, LEFT=2, RIGHT=5 and DOWN=6, which map to bits
      // 1, 16, 32 and 8.
      switch(getGameAction(code)) {
         case 1: return 1;
         case 2: return 16;
         case 5: return 32;
         case 6: return 8;
         default: return 0;
      }
   }

   public final void setLoadPhase() {
      GameController.loadProgress = 0x6e;
   }

   public final void setSoftKeyImages(int left, int right) {
      if(Renderer.iconImages==null) return;

      // Callers pass offsets from 0x77. An index past the array or an unloaded image becomes -1,
      // and paint then skips that corner.
      if(left > -1) {
         left += 0x77;
         if(left >= Renderer.iconImages.length || Renderer.iconImages[left] == null) left = -1;
      } else { left = -1; };

      leftIndex = left;

      if(right > -1) {
         right += 0x77;
         if(right >= Renderer.iconImages.length || Renderer.iconImages[right] == null) right = -1;
      } else { right = -1; };

      rightIndex = right;

      return;
   }

   public final void run() {

      while(running) {

         // While another Displayable is current, only polls every 200 ms. lastTickTime is not
         // advanced, so the first pass back hits the 5-tick cap.
         if(GameMidlet.display.getCurrent() != this) {
            sleepMillis(200);
            continue;
         };

         long current = System.currentTimeMillis();

         if(current > lastTickTime) {
            // This is elapsed/40 rounded up. For example, 85 ms gives 1 + 84/40 = 3 ticks, and
            // lastTickTime advances 120 ms, which puts it ahead of the clock until that time
            // passes.
            int ticks = 1 + ((int)(current - lastTickTime) - 1) / 40;
            // When the game falls far behind, the backlog is dropped by syncing to the current
            // time.
            if(ticks >= 5) {
               ticks = 5;
               lastTickTime = current;
            } else {
               lastTickTime += 40 * ticks;
            };

            for(; ticks > 0; ticks--) {
               if(GameController.transitioning)
                  GameController.updateGame();
               else
                  GameController.processInput();
            };

         };

         sleepMillis(20);
         frameDone = false;

         this.repaint();
         this.serviceRepaints();

         // Blocks until paint finishes, so at most one frame is pending at a time.
         while(!frameDone) {
            sleepMillis(1);
         };

      };

      return;      
   }

   public static final void sleepMillis(int millis) {
      try {
         Thread.sleep(millis);
      } catch(InterruptedException interrupt) {

      }

      return;
   }
}

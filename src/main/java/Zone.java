import java.io.DataInputStream;
import java.io.IOException;

public final class Zone {

   public TileMap foreground;
   public TileMap background;
   public int speed;
   public int backgroundColor;

   public Sprite sprites[];

   /**
    * Fields are read in a fixed order: foreground index (-1 for none), background index, background colour,
    * three unused ints, speed, then the sprite count and sprites.
    */
   public final void load(
      DataInputStream in,     
      TileMap foregrounds[],
      TileMap backgrounds[]
   ) throws IOException {

      int index = in.readInt();

      if(index != -1) {
         foreground = foregrounds[index];
      } else {
         foreground = null;
      };

      background = backgrounds[in.readInt()];

      backgroundColor = in.readInt();

      in.readInt();
      in.readInt();
      in.readInt();

      speed = in.readInt();

      sprites = new Sprite[in.readInt()];

      for(int i = 0; i < sprites.length; i++) {
         sprites[i] = new Sprite();
         sprites[i].readFrom(in, this);
      };

      return;
   }

}

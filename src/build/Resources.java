import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the resources that the game reads from its JAR's root into the folder named by the
 * first argument: the icon pack /i, the logo /s.png, the backgrounds /b.jpg and /c.jpg, the
 * text table /t and the levels /l0 to /l4. The build runs it at generate-resources.
 * Art is a blank placeholder: each image is one filled rectangle of one colour.
 */
public class Resources {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        icons();
        write("s.png", image(120, 40, 0xCC0000, "png"));
        write("b.jpg", image(240, 300, 0x335577, "jpg"));
        write("c.jpg", image(240, 300, 0x553344, "jpg"));
        text();
    }

    // ---------------------------------------------------------------- icon pack /i

    /** Width, height and colour of the 123 icons, by range of index (GameMidlet.loadImages). */
    static final int[][] ICONS = {
        // first, last, width, height, colour
        {0, 52, 16, 16, 0x996633},     // tiles (World.images)
        {53, 56, 12, 16, 0x00CCCC},    // group 6: dropper
        {57, 73, 12, 16, 0x3366FF},    // group 0: the player's 17 frames
        {74, 77, 12, 16, 0xCC6600},    // group 4: walker
        {78, 79, 12, 12, 0xFF00FF},    // group 5: the swinging one
        {80, 87, 12, 16, 0x66CC00},    // group 3: walker
        {88, 91, 8, 8, 0xFFFF66},      // group 2: cube
        {92, 96, 12, 16, 0x00FFCC},    // group 7: dropper
        {97, 100, 8, 8, 0xFFFF00},     // group 1: cube, and the title-bar icon
        {101, 103, 8, 8, 0x000000},    // unused
        {104, 113, 6, 8, 0xFFFFFF},    // digits 9 down to 0
        {114, 116, 8, 8, 0xFFCC00},    // lives, timer, cubes
        {117, 118, 8, 8, 0xFFFFFF},    // arrows up and down
        {119, 122, 16, 12, 0xDDDDDD},  // soft-key icons
    };

    static void icons() throws IOException {
        byte[][] images = new byte[123][];
        int largest = 0;
        for (int[] r : ICONS)
            for (int i = r[0]; i <= r[1]; i++) {
                // tiles get their own shade, so the map's kinds of tile can be told apart
                int colour = i <= 52 ? r[4] + (i % 8) * 0x0A0A0A : r[4];
                images[i] = image(r[2], r[3], colour, "png");
                largest = Math.max(largest, images[i].length);
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(images.length);
        out.writeShort(largest);
        for (byte[] image : images) {
            out.writeShort(image.length);
            out.write(image);
        }
        write("i", bytes.toByteArray());
    }

    static byte[] image(int width, int height, int colour, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- text table /t

    /** The blocks of GameMidlet.loadTextTable, in order. */
    static final String[][] TEXT = {
        {"Play", "High score", "Help", "About", "Exit"},
        {"Continue", "Help", "End game"},
        {"Retry level", "Restart game", "Main menu", "Exit"},
        {"Continue", "Level 2", "Level 3", "Level 4", "Level 5"},
        {"About", "Cubes|A small platform game for MIDP 2.0 phones.||Walk and jump through five "
            + "levels, collect the cubes and find the exit door of each level."},
        {"Help", "Left and right walk, up jumps; 1 and 3 jump to the left and right.|Down drops "
            + "through a thin floor.|5 or the centre key opens a locked door.|The right soft key "
            + "pauses the game; in menus up and down choose and the centre key or the left soft "
            + "key selects.|Every two cubes give a life. Walkers, droppers and spikes cost one."},
        {"High score", "New best score", "Your score"},
        {"Game over", "Well done"},
    };

    /**
     * A short per block: the distance from the end of that short to the block. Then each block:
     * a count byte and its strings.
     */
    static void text() throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blocks);
        int[] starts = new int[TEXT.length];
        for (int b = 0; b < TEXT.length; b++) {
            starts[b] = out.size();
            out.write(TEXT[b].length);
            for (String s : TEXT[b])
                out.writeUTF(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        for (int b = 0; b < TEXT.length; b++)
            table.writeShort(TEXT.length * 2 + starts[b] - (b * 2 + 2));
        table.write(blocks.toByteArray());
        write("t", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}

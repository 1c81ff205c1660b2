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
        for (int n = 0; n < LEVELS.length; n++)
            level(n);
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
                int colour = i <= 52 ? r[4] + (i % 9) * 0x0D0D0D : r[4];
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
        {"Level 1", "Level 2", "Level 3", "Level 4", "Level 5"},
        {"About", "Cubes|A small platform game for MIDP 2.0 phones.||Walk and jump through five "
            + "levels, collect the cubes on the way and find the exit door at the end of each "
            + "level. Some doors lead to another part of the level and back.||Touch a flag to "
            + "start there again after a fall. Finish the fifth level to win.||Every two cubes "
            + "give a life, and each cube raises your score."},
        {"Help", "Keys:|Left and right walk, up jumps.|1 and 3 jump to the left and to the right."
            + "|Down drops through a thin floor.|5 or the centre key opens a locked door.|The "
            + "right soft key pauses the game.||In menus up and down choose an entry, and the "
            + "centre key or the left soft key selects it. In these texts up and down scroll, and "
            + "the centre key goes back.||Walkers, droppers, the swinging ball and spikes cost a "
            + "life; springs in a pit knock you back up. With no life left the game is over."},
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

    // ---------------------------------------------------------------- levels /l0 to /l4

    /**
     * What each character of a map row stands for: layer 0 background tile, layer 1 foreground
     * tile (-1 for none), layer 2 collision bits (1 floor, 2 and 8 walls, 4 ceiling, 0x80 and
     * 0x81 slopes), layer 3 effect (1 kills, 2 drop through with down, 3 knock-back). A letter
     * is an effect tile of the zone's sprite with spawn id -1 for 'a', -2 for 'b' and so on.
     */
    static byte[] cell(char c) {
        switch (c) {
            case '#': return new byte[] {1, -1, 15, 0};       // solid ground
            case '=': return new byte[] {2, -1, 1, 0};        // thin floor, passed from below
            case '/': return new byte[] {3, -1, (byte) 0x80, 0};  // slope rising to the right
            case '\\': return new byte[] {4, -1, (byte) 0x81, 0}; // slope falling to the right
            case '^': return new byte[] {5, -1, 0, 1};        // spikes
            case '~': return new byte[] {-1, 6, 0, 2};        // drop-through mark
            case '*': return new byte[] {7, -1, 0, 3};        // spring
            case '.': return new byte[] {-1, -1, 0, 0};       // air
            default: return new byte[] {8, -1, 0, (byte) ('a' - 1 - c)}; // door or checkpoint
        }
    }

    /**
     * The levels: each a list of zones, each zone its lowest map rows (the generator adds the
     * ceiling and air above, up to 15 rows) and its sprites. A sprite is seven ints: spawn id
     * (negative: World.zoneIndex has room for -128 to -1),
     * kind, then by kind: 1, 2, 5 tile x, tile y, range x, range y (in tiles); 3, 4 tile x, tile
     * y, range; 6, 7 tile x, tile y, frame delay; 8, 9 door tile x, tile y, target zone (127 ends
     * the level), target tile x, tile y; 10 tile x, tile y, order (0 the start, higher a later
     * checkpoint).
     */
    static final Object[][][] LEVELS = {
        { // level 1: cubes, a walker, a spike pit, a checkpoint, a slope, a door to zone 1
            {new String[] {
                "#.......#.............a...../#####...b.#",
                "###################^^#######.###########",
                "########################################"},
             new int[][] {{-11, 10, 2, 12, 0, 0, 0}, {-1, 10, 22, 12, 1, 0, 0},
                 {-12, 1, 4, 12, 0, 0, 0}, {-13, 1, 6, 12, 0, 0, 0}, {-14, 3, 13, 12, 2, 0, 0},
                 {-15, 1, 17, 12, 0, 0, 0},
                 {-2, 9, 37, 12, 1, 2, 12}}},
            {new String[] {
                "#c................d#",
                "####################",
                "####################"},
             new int[][] {{-3, 9, 1, 12, 0, 35, 12}, {-4, 9, 18, 12, 127, 0, 0},
                 {-11, 1, 10, 12, 0, 0, 0}}}},
        { // level 2: a spring, a walker, the swinging one, cubes
            {new String[] {
                "#................===...................#",
                "#......................................#",
                "#.....................##...............#",
                "#.....................##.............a.#",
                "#############**#########################",
                "########################################"},
             new int[][] {{-11, 10, 2, 12, 0, 0, 0}, {-12, 4, 17, 12, 1, 0, 0},
                 {-13, 2, 18, 8, 0, 0, 0}, {-14, 2, 31, 9, 1, 1, 0}, {-15, 5, 28, 11, 1, 1, 0},
                 {-1, 9, 37, 12, 127, 0, 0}}}},
        { // level 3: droppers, a thin floor to drop through, a door opened with 5
            {new String[] {
                "#..................~~~~~~..............#",
                "#.................========.............#",
                "#..............#.......................#",
                "#..............#.....................a.#",
                "########################################",
                "########################################"},
             new int[][] {{-11, 10, 2, 12, 0, 0, 0}, {-12, 6, 6, 8, 6, 0, 0},
                 {-13, 7, 30, 8, 8, 0, 0}, {-1, 8, 37, 12, 1, 2, 12}}},
            {new String[] {
                "#.................b#",
                "####################",
                "####################"},
             new int[][] {{-2, 9, 18, 12, 127, 0, 0}, {-11, 2, 10, 12, 0, 0, 0}}}},
        { // level 4: a slope down, two walkers, a spike pit, a checkpoint, moving cubes
            {new String[] {
                "#......................................#",
                "##########\\.............b............a.#",
                "##########.#########^^##################",
                "########################################"},
             new int[][] {{-11, 10, 2, 11, 0, 0, 0}, {-2, 10, 24, 12, 1, 0, 0},
                 {-12, 3, 15, 12, 2, 0, 0}, {-13, 4, 30, 12, 3, 0, 0}, {-14, 1, 12, 10, 1, 1, 0},
                 {-15, 1, 27, 12, 0, 0, 0}, {-1, 9, 37, 12, 127, 0, 0}}}},
        { // level 5, drawn on c.jpg: a spring, the swinging one, a spike pit, a dropper
            {new String[] {
                "#..........................===.........#",
                "#......................................#",
                "#....................................a.#",
                "#######**##########^^^##################",
                "########################################"},
             new int[][] {{-11, 10, 2, 12, 0, 0, 0}, {-12, 5, 14, 11, 1, 1, 0},
                 {-13, 6, 25, 8, 8, 0, 0}, {-14, 2, 28, 9, 0, 0, 0}, {-15, 1, 33, 12, 0, 0, 0},
                 {-1, 9, 37, 12, 127, 0, 0}}}},
    };

    /**
     * The format of World.loadLevel: a name; the 1-layer maps (none); the 4-layer maps, each
     * columns, rows and four bytes a cell; the zones, each foreground map (-1 for none), its
     * 4-layer map, background colour, three unused ints, scroll speed, then its sprites.
     */
    static void level(int n) throws IOException {
        Object[][] zones = LEVELS[n];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Level " + (n + 1));
        out.writeInt(0);
        out.writeInt(zones.length);
        for (Object[] zone : zones) {
            String[] given = (String[]) zone[0];
            int columns = given[0].length();
            out.writeInt(columns);
            out.writeInt(15);
            for (int row = 0; row < 15; row++) {
                int g = row - (15 - given.length);
                for (int col = 0; col < columns; col++) {
                    char c = g >= 0 ? given[g].charAt(col)
                        : row == 0 || col == 0 || col == columns - 1 ? '#' : '.';
                    out.write(cell(c));
                }
            }
        }
        out.writeInt(zones.length);
        for (int z = 0; z < zones.length; z++) {
            int[][] sprites = (int[][]) zones[z][1];
            int[] head = {-1, z, 0x223344 + 0x101010 * n, 0, 0, 0, 0, sprites.length};
            for (int v : head)
                out.writeInt(v);
            for (int[] sprite : sprites)
                for (int v : sprite)
                    out.writeInt(v);
        }
        write("l" + n, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}

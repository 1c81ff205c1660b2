/*
 * Calls the game's classes directly to check the rules the play tests rest on. These cover
 * tile-map lookups, loading a map from a stream, grid snapping, big-endian ints for saved data,
 * text wrapping, menu key latching, screen-change requests, gravity, deaths and lives from cubes.
 * Most tests set the static fields they need and then call one method. Only the wrapped-text test
 * starts the emulator, since it needs the loaded text table and font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the jobs rest on. Apart from the wrapped text, which reads the suite's text table
 * in the emulator, these call the game's classes as the test JVM loads them.
 */
public class RulesTest {

    /**
     * Builds a 10 by 5 map of 16-pixel cells, four bytes a cell (200 = 10 * 5 * 4). Each byte
     * holds its own index, so a lookup's result shows which byte was read.
     */
    static TileMap map() {
        TileMap map = new TileMap();
        map.cellWidth = map.cellHeight = 16;
        map.columns = 10;
        map.rows = 5;
        map.data = new byte[200];
        for (int i = 0; i < 200; i++)
            map.data[i] = (byte) i;
        return map;
    }

    @Test
    public void tileMapValuesStopAtItsBounds() {
        TileMap map = map();
        // Pixel 48, 32 is column 3, row 2. That cell starts at byte (2 * 10 + 3) * 4 = 92, and
        // layer 2 adds 2.
        assertEquals((2 * 10 + 3) * 4 + 2, map.getValue(48, 32, 2));
        assertEquals(1, map.getValue(-15, 0, 1)); // truncation keeps -15 in column 0
        // x -16 is column -1, x 160 is column 10, y 80 is row 5 and y -16 is row -1, all outside
        // the map, so each gives -1.
        assertEquals(-1, map.getValue(-16, 0, 0));
        assertEquals(-1, map.getValue(160, 0, 0));
        assertEquals(-1, map.getValue(0, 80, 0));
        assertEquals(-1, map.getValue(0, -16, 0));
    }

    @Test
    public void aMapIsReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(2);
        for (int i = 1; i <= 16; i++)
            out.write(i);
        out.writeInt(7);
        // Each read returns at most 3 bytes, so load must loop until all 16 map bytes are in.
        // Otherwise the later readInt would start inside the map.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        TileMap map = new TileMap();
        // On a 2 by 2 map with 16-pixel cells, pixel 16, 16 is the last cell; its layer 3 byte is
        // the 16th written, value 16.
        map.load(in, 16, 16, 4);
        assertEquals(16, map.getValue(16, 16, 3));
        assertEquals(7, in.readInt()); // the next field stays aligned
    }

    @Test
    public void snapToGridAlignsToEdgesAndSlopes() {
        TileMap map = map();
        // Position 20 lies in the cell from 16 to 32. Bits 2 and 4 give 16, bit 8 gives 32 and bit
        // 1 gives 0, while the slope bits 0x80 and 0x81 give 12 and 4.
        assertEquals(16, map.snapToGrid(20, 5, 2));
        assertEquals(32, map.snapToGrid(20, 5, 8));
        assertEquals(16, map.snapToGrid(20, 5, 4));
        assertEquals(0, map.snapToGrid(20, 5, 1));
        assertEquals(12, map.snapToGrid(20, 5, 128));
        assertEquals(4, map.snapToGrid(20, 5, 129));
    }

    @Test
    public void intsAreStoredBigEndianAndReadBackUnsigned() {
        // Six bytes, the size of the saved record. The int is written big-endian at offset 2; 0xF3
        // and 0xF4 read back without sign extension, and -2 round-trips at offset 0.
        byte[] data = new byte[6];
        GameMidlet.writeInt(2, 0x0102F3F4, data);
        assertArrayEquals(new byte[] {0, 0, 1, 2, (byte) 0xF3, (byte) 0xF4}, data);
        assertEquals(0x0102F3F4, GameMidlet.readInt(2, data));
        GameMidlet.writeInt(0, -2, data);
        assertEquals(-2, GameMidlet.readInt(0, data));
    }

    @Test
    public void wrappedTextBreaksAtBarsAndKeepsLongWordsWhole() throws Exception {
        Phone p = Phone.start(false);
        // Wraps block 4, About, to 1 pixel. Each word is then too wide, so each stands alone on
        // its line unsplit; each bar breaks the line, and "||" leaves a null line.
        p.call("GameMidlet", "loadWrappedText", 4, 1);
        List<String> lines = Arrays.asList(p.text());
        assertEquals(Arrays.asList("About", "Cubes", "A", "small", "platform", "game", "for",
            "MIDP", "2.0", "phones.", null, "Walk"), lines.subList(0, 12));
        assertEquals("score.", lines.get(lines.size() - 1));

        // A width of exactly "A small" lets those two words share a line.
        int width = ((javax.microedition.lcdui.Font) p.get("Renderer.font")).stringWidth("A small");
        p.call("GameMidlet", "loadWrappedText", 4, width);
        assertEquals("A small", p.text()[2]);
    }

    @Test
    public void menusSeeAHeldKeyOnceAndAShortPressOnce() {
        // A held key is reported only once, and a key added while another is held is still
        // reported. A key pressed and released between two takeNewKeys calls is reported once, so
        // a tap is not lost.
        GameController.clearKeys();
        GameController.addKeys(1);
        assertEquals(1, GameController.takeNewKeys());
        assertEquals(0, GameController.takeNewKeys());
        GameController.addKeys(8);
        assertEquals(8, GameController.takeNewKeys());
        GameController.releaseKeys(1);
        GameController.releaseKeys(8);
        GameController.addKeys(0x100);
        GameController.releaseKeys(0x100);
        assertEquals(0x100, GameController.takeNewKeys());
        assertEquals(0, GameController.takeNewKeys());
    }

    @Test
    public void requestsWaitForTheTransitionAndSkipStateZeroAndTheCurrentScreen() {
        // While a transition runs, requests are dropped. State 0, and the screen already shown
        // (16), change nothing. A request passed false sets pendingState, starts the transition
        // and sets the timer to 8.
        GameController.screenState = 16;
        GameController.pendingState = 0;
        GameController.transitioning = true;
        GameController.requestState((byte) 19, true);
        assertEquals(0, GameController.pendingState);
        GameController.transitioning = false;
        GameController.requestState((byte) 0, true);
        GameController.requestState((byte) 16, true);
        assertEquals(0, GameController.pendingState);
        assertTrue(!GameController.transitioning);
        GameController.requestState((byte) 17, false);
        assertEquals(17, GameController.pendingState);
        assertEquals(8, GameController.transitionTimer);
        assertTrue(GameController.transitioning);
    }

    @Test
    public void gravityRisesThenFallsFaster() {
        // posY is in 16.16 fixed point. Starting at velocity 20, the first step rises 10 pixels
        // and 20 steps rise 100; the fall then grows by 0, 1, 1, 2, 2 pixels a step, and once
        // falling flag bit 2 is set.
        Sprite s = new Sprite();
        s.velocity = 20;
        s.applyGravity(1);
        assertEquals(-10 << 16, s.posY);
        for (int i = 1; i < 20; i++)
            s.applyGravity(1);
        assertEquals(-100 << 16, s.posY);
        assertEquals(-1, s.velocity);
        int[] falls = {0, 1, 1, 2, 2};
        for (int fall : falls) {
            int y = s.posY;
            s.applyGravity(1);
            assertEquals(fall << 16, s.posY - y);
        }
        assertEquals(2, s.flags & 2);
    }

    @Test
    public void aDeathCostsOneLifeAndTheLastEndsTheGame() {
        // The last life's death sets lives to 0 and state 2. A second kill during that state costs
        // nothing more.
        World.player = new Sprite();
        World.lives = 1;
        GameMidlet.invincible = false;
        World.killPlayer();
        World.killPlayer(); // while dying
        assertEquals(0, World.lives);
        assertEquals(2, World.player.state);

        // With invincible set, killPlayer leaves the player alive. killPlayerChecked(true) during
        // play still requests 0x23 (35), the game-over screen, since no lives are left.
        World.player.state = 0;
        GameMidlet.invincible = true;
        World.killPlayer();
        assertEquals(0, World.player.state);
        GameController.transitioning = false;
        GameController.screenState = 97;
        World.killPlayerChecked(true);
        assertEquals(0x23, GameController.pendingState);
        assertEquals(0, World.lives);
        GameMidlet.invincible = false;
    }

    @Test
    public void everyFourthCubeGivesALife() {
        // A life comes each time the count reaches or passes a multiple of 4. So 3 + 2 = 5 passes
        // 4, 5 + 2 = 7 passes none, and 7 + 1 = 8 reaches 8.
        World.cubes = 3;
        World.lives = 3;
        World.accrueLives(2);
        assertEquals(5, World.cubes);
        assertEquals(4, World.lives);
        World.accrueLives(2);
        assertEquals(4, World.lives);
        World.accrueLives(1);
        assertEquals(5, World.lives);
    }
}

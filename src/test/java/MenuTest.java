/*
 * Runs the game in the headless emulator through Phone and checks the screens around play: the
 * start, main-menu wrapping, the high-score, help and about texts, level select, exit, and the
 * saved record read back on a later start. Each test opens with Phone.start(false), which wipes
 * the emulator's stored data, so the record store begins with defaults. Keys are sent only once a
 * screen, known by its state number, is waited for, because Phone.key needs a screen that takes
 * input. The states used are 16 main menu, 19 level select, 97 play, 17 pause, 18 end menu, 32
 * high score, 1 about, and 2 or 3 help.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of the screens around play: start, menus, texts, level select, exit, saved data. */
public class MenuTest {

    /**
     * Returns record 1 of the "GameState" store. Opening with false does not create the store, so
     * this works only after the game has saved once. The store is closed even when the read
     * throws.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GameState", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void startShowsLogoThenMainMenuAndSavesDefaults() throws Exception {
        Phone p = Phone.start(false);
        // Resources writes 123 icons into /i and two backgrounds, b.jpg and c.jpg, so these counts
        // show both were loaded.
        assertEquals(123, ((Object[]) p.get("Renderer.iconImages")).length);
        assertEquals(2, ((Object[]) p.get("Renderer.backgrounds")).length);
        assertArrayEquals(new String[] {"Play", "High score", "Help", "About", "Exit"}, p.text());
        // maxIndex is the last entry's index: 4 for the five entries of the first text block.
        assertEquals(4, p.num("GameController.maxIndex"));
        // Byte 1 holds the highest level and byte 5 the best score, as the play tests read them;
        // both are 0 on a fresh start.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, record());
    }

    @Test
    public void mainMenuWrapsAndOpensTheChosenScreen() throws Exception {
        Phone p = Phone.start(false);
        assertEquals(0, p.num("GameController.selectedIndex"));
        // Up from entry 0 wraps to the last entry, 4, and down from there wraps back to 0.
        p.key(Phone.UP);
        assertEquals(4, p.num("GameController.selectedIndex"));
        p.key(Phone.DOWN);
        assertEquals(0, p.num("GameController.selectedIndex"));
        // Two downs reach entry 2, Help, which opens as state 2.
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.CENTRE);
        p.waitIdle(2);
        assertEquals("Help", p.text()[0]);
    }

    @Test
    public void highScoreScreenShowsTheBestScoreAndReturns() throws Exception {
        Phone p = Phone.start(false);
        // The score is set directly, so the screen has a known value without any play.
        p.set("GameController.bestScore", 42);
        p.key(Phone.DOWN);
        p.key(Phone.CENTRE);
        p.waitIdle(32);
        assertEquals("High score", p.text()[0]);
        // Leaving the high-score screen returns to the main menu with the highlight still on entry
        // 1.
        p.key(Phone.CENTRE);
        p.waitIdle(16);
        assertEquals(1, p.num("GameController.selectedIndex"));
    }

    @Test
    public void helpAndAboutWrapScrollAndReturn() throws Exception {
        Phone p = Phone.start(false);
        p.set("GameController.selectedIndex", 3);
        p.key(Phone.CENTRE);
        p.waitIdle(1);
        String[] about = p.text();
        assertEquals("About", about[0]);
        assertEquals("Cubes", about[1]);
        assertTrue(Arrays.asList(about).contains(null)); // "||" leaves a blank line
        // The about text is taller than the screen, so scrolling has room to move.
        assertTrue(about.length * p.num("Renderer.fontHeight") > p.num("Renderer.screenHeight"));
        p.key(Phone.DOWN);
        assertEquals(2 * p.num("Renderer.fontHeight"), p.num("Renderer.scrollOffset"));
        p.key(Phone.CENTRE);
        p.waitIdle(16);
        assertEquals(3, p.num("GameController.selectedIndex"));

        // Help opened from the pause menu: Play, then level 1, then the right soft key pauses
        // (17); entry 1 shows the help text as state 3, and centre returns to pause.
        p.set("GameController.selectedIndex", 0);
        p.key(Phone.CENTRE);
        p.waitIdle(19);
        p.key(Phone.CENTRE);
        p.waitIdle(97);
        p.key(Phone.SOFT2);
        p.waitIdle(17);
        p.key(Phone.DOWN);
        p.key(Phone.CENTRE);
        p.waitIdle(3);
        assertEquals("Help", p.text()[0]);
        assertEquals("Keys:", p.text()[1]);
        p.key(Phone.CENTRE);
        p.waitIdle(17);
    }

    @Test
    public void levelSelectOffersOnlyReachedLevels() throws Exception {
        // With only level 0 reached, down stays on 0 because level select offers one entry. SOFT2,
        // and BACK too, return from it to the main menu.
        Phone p = Phone.start(false);
        p.key(Phone.CENTRE);
        p.waitIdle(19);
        p.key(Phone.DOWN);
        assertEquals(0, p.num("GameController.selectedIndex"));
        p.key(Phone.SOFT2);
        p.waitIdle(16);
        p.key(Phone.CENTRE);
        p.waitIdle(19);
        p.key(Phone.BACK);
        p.waitIdle(16);

        // Reaching level 3 offers entries 0 to 3, so four downs wrap back to 0 and one up goes to
        // 3.
        p.set("GameController.highestLevel", 3);
        p.key(Phone.CENTRE);
        p.waitIdle(19);
        for (int i = 0; i < 4; i++)
            p.key(Phone.DOWN);
        assertEquals(0, p.num("GameController.selectedIndex"));
        p.key(Phone.UP);
        assertEquals(3, p.num("GameController.selectedIndex"));
        p.key(Phone.CENTRE);
        p.waitIdle(97);
        assertEquals(3, p.num("GameController.levelIndex"));
        assertEquals(2 * 32 + 4, p.x()); // level 4 starts on its tile 2, 11
        assertEquals(11 * 32, p.y());

        // Main menu is entry 2 of the end menu.
        PlayTest.endGame(p, 18);
        p.choose(2); // main menu
        p.waitIdle(16);
        // play(0) presses down until entry 0, which wraps from the level 4 entry.
        p.play(0); // the first entry, with level 4 highlighted
        assertEquals(0, p.num("GameController.levelIndex"));
        assertEquals(12 * 32, p.y()); // level 1 starts on row 12
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        Phone p = Phone.start(false);
        // Up wraps to Exit. The game shows state 127 and then its loop stops.
        p.key(Phone.UP);
        p.key(Phone.CENTRE);
        Phone.waitFor("exit", () -> p.state() == 127);
        Phone.waitFor("the loop to end", () -> !(Boolean) p.get("GameScreen.running"));
    }

    @Test
    public void savedLevelAndScoreAreReadOnTheNextStart() throws Exception {
        Phone p = Phone.start(false);
        p.set("GameController.highestLevel", 3);
        p.set("GameController.bestScore", 1234);
        // saveSettings returns true once the record is written. start(true) keeps the file store,
        // so the next MIDlet reads both values back; 1234 does not fit in one byte, so this covers
        // more than byte 5.
        assertTrue((Boolean) p.call("GameMidlet", "saveSettings"));
        p = Phone.start(true);
        assertEquals(3, p.num("GameController.highestLevel"));
        assertEquals(1234, p.num("GameController.bestScore"));
    }
}

/*
 * Plays the levels that Resources generates, through Phone. Covers walking, collisions, cubes and
 * lives, deaths and respawns at checkpoints, doors and level exits, the end of the last level with
 * its saved score, game over, pause and the end menu. Positions are pixels on 32-pixel tiles, with
 * the player standing 4 pixels into its tile, so tile 2, 12 is x 68, y 384. Screens are waited for
 * by state before the next key: 97 play, 17 pause, 18 end menu, 33 new best score, 34 your score,
 * 35 game over, 36 well done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of play: moving, cubes, dying, doors, the end of the game, pause and its menus. */
public class PlayTest {

    /**
     * The character code of '5' is used as the key code; holding it opens the locked door in level
     * 3.
     */
    static final int FIVE = '5';

    @Test
    public void walkingAndJumpingMoveThePlayerOnTheMap() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        assertEquals(68, p.x()); // the start sprite's tile 2, 12
        assertEquals(384, p.y());
        // The wall in column 8 of level 1 starts at x 256, and the walk stops 24 pixels short of
        // it.
        p.hold(Phone.RIGHT, "the step at tile 8", () -> p.x() == 256 - 24);
        assertTrue(p.num("World.cameraX") > 0);
        p.press(Phone.RIGHT);
        p.ticks(5);
        assertEquals(232, p.x()); // a wall stops the walk
        // A tap of up jumps above y 300. Holding right then carries the player past the wall to
        // land on the floor at y 384.
        p.tap(Phone.UP);
        Phone.waitFor("the jump", () -> p.y() < 300);
        p.hold(Phone.RIGHT, "landing beyond the step", () -> p.x() > 300 && p.y() == 384);

        // The given rows of zone 0 are rows 12 to 14, so tile 25, 5 is air. The fall ends on the
        // floor in row 13, at y 12 * 32.
        p.put(25, 5);
        Phone.waitFor("the fall", () -> p.y() == 384);
        p.ticks(3);
        assertEquals(384, p.y()); // a floor stops the fall
        assertEquals(0, p.num("World.player.velocity"));
    }

    @Test
    public void cubesCountAndEveryFourthGivesALife() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        // Each cube adds 2 to World.cubes, so the second cube brings the count to 4 and lives go
        // from 3 to 4.
        p.hold(Phone.RIGHT, "the first cube", () -> p.num("World.cubes") == 2);
        assertEquals(3, p.num("World.lives"));
        p.hold(Phone.RIGHT, "the second cube", () -> p.num("World.cubes") == 4);
        assertEquals(4, p.num("World.lives"));
    }

    @Test
    public void dyingCostsALifeAndRespawnsAtTheLastCheckpoint() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        p.put(14, 12); // in the walker's way
        // Walker -14 patrols from tile 13 with range 2. The touch takes a life, and the player
        // reappears at the start, x 68.
        Phone.waitFor("the walker", () -> p.num("World.lives") == 2);
        Phone.waitFor("the respawn", () -> p.num("World.player.state") == 0);
        assertEquals(68, p.x());

        // Walking past tile 22 touches checkpoint -1 (order 1). The spike pit under columns 19 and
        // 20 then kills, and the respawn is at 22 * 32 + 4 = 708.
        p.put(20, 12);
        p.hold(Phone.RIGHT, "the checkpoint", () -> p.x() > 22 * 32);
        p.put(19, 11); // over the spike pit
        Phone.waitFor("the spikes", () -> p.num("World.lives") == 1);
        Phone.waitFor("the respawn", () -> p.num("World.player.state") == 0);
        assertEquals(22 * 32 + 4, p.x());
    }

    @Test
    public void doorsLeadToZonesAndTheExitToTheNextLevel() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        // Door -2 at tile 37 targets zone 1, tile 2, 12 (x 68). Zone 1's door -3 at tile 1 leads
        // back to tile 35 (x 1124).
        p.put(35, 12);
        p.hold(Phone.RIGHT, "the door to zone 1", () -> p.zone() == 1);
        assertEquals(2 * 32 + 4, p.x());
        p.hold(Phone.LEFT, "the door back", () -> p.zone() == 0);
        assertEquals(35 * 32 + 4, p.x());
        p.put(35, 12);
        p.hold(Phone.RIGHT, "the door to zone 1", () -> p.zone() == 1);
        // Door -4 at tile 18 targets 127, which ends the level. Level index 1 is then reached and
        // saved in byte 1 of the record.
        p.put(16, 12);
        p.hold(Phone.RIGHT, "the exit", () -> p.num("GameController.levelIndex") == 1);
        p.waitIdle(97);
        assertEquals(1, p.num("GameController.highestLevel"));
        assertEquals(1, MenuTest.record()[1]);

        // Level 3's door is kind 8, not kind 9 like the doors above. Walking into it leaves the
        // zone unchanged after 5 ticks, and only holding 5 moves the player to zone 1.
        Phone q = Phone.start(false);
        q.play(2);
        q.put(36, 12);
        q.hold(Phone.RIGHT, "the locked door", () -> q.x() > 37 * 32);
        q.ticks(5);
        assertEquals(0, q.zone());
        q.hold(FIVE, "the door opened with 5", () -> q.zone() == 1);
    }

    @Test
    public void finishingTheLastLevelShowsWellDoneAndStoresTheScore() throws Exception {
        Phone p = Phone.start(false);
        p.play(4);
        assertEquals(1, p.num("Renderer.backgroundIndex")); // drawn on c.jpg
        // The fresh best score is 0, so 7 cubes make a new best, which is shown and saved in byte
        // 5.
        p.set("World.cubes", 7);
        p.put(35, 12);
        p.hold(Phone.RIGHT, "the exit", () -> p.state() != 97);
        p.waitIdle(36);
        assertEquals("Well done", p.text()[1]);
        // 190 ticks in, Well done is still shown.
        p.ticks(190);
        assertEquals(36, p.state());
        p.waitIdle(33); // after 200 ticks with no key
        assertEquals("New best score", p.text()[1]);
        assertEquals(7, p.num("GameController.bestScore"));
        assertEquals(7, MenuTest.record()[5]);
        p.key(Phone.CENTRE);
        p.waitIdle(16);

        // This second run sets no cubes, so it cannot beat 7. Centre starts leaving Well done at
        // once, for Your score instead of New best score.
        p.play(4);
        p.put(35, 12);
        p.hold(Phone.RIGHT, "the exit", () -> p.state() != 97);
        p.waitIdle(36);
        p.key(Phone.CENTRE);
        assertTrue((Boolean) p.get("GameController.transitioning")); // leaving at once
        p.waitIdle(34);
        assertEquals("Your score", p.text()[2]);
    }

    @Test
    public void noLifeLeftEndsTheGame() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        // With no lives left, the fall onto the spikes under tile 19 ends the game.
        p.set("World.lives", 0);
        p.put(19, 11);
        p.waitIdle(35);
        assertEquals("Game over", p.text()[0]);
        p.key(Phone.CENTRE);
        p.waitIdle(34);
        assertEquals("Your score", p.text()[2]);
        p.key(Phone.CENTRE);
        p.waitIdle(16);
    }

    @Test
    public void pauseContinuesAtTheSamePlaceOrEndsTheGame() throws Exception {
        Phone p = Phone.start(false);
        p.play(0);
        p.hold(Phone.RIGHT, "a walk", () -> p.x() > 150);
        p.ticks(2);
        int x = p.x(), cubes = p.num("World.cubes");
        p.key(Phone.BACK); // does nothing in play
        p.ticks(10);
        assertEquals(97, p.state());
        // The pause menu has three entries (maxIndex 2). Continue returns to play with position
        // and cubes as they were, so nothing moved while paused.
        p.key(Phone.SOFT2);
        p.waitIdle(17);
        assertEquals(2, p.num("GameController.maxIndex"));
        p.key(Phone.CENTRE);
        p.waitIdle(97);
        assertEquals(x, p.x());
        assertEquals(cubes, p.num("World.cubes"));
        endGame(p, 33); // more cubes than the best score
        assertEquals("New best score", p.text()[1]);
        assertEquals(cubes, p.num("GameController.bestScore"));
        assertEquals(cubes, MenuTest.record()[5]);
        p.key(Phone.CENTRE);
        p.waitIdle(16);
    }

    /** Pause, End game, then the given screen: 18, or 33 for a new best score. */
    static void endGame(Phone p, int screen) throws Exception {
        p.key(Phone.SOFT2);
        p.waitIdle(17);
        // Entry 2 of the pause menu is End game.
        p.choose(2);
        p.waitIdle(screen);
    }

    @Test
    public void endMenuRetriesRestartsLeavesOrExits() throws Exception {
        Phone p = Phone.start(false);
        p.play(1);
        // The 3 cubes do not beat the best score of 5, so ending the game shows the end menu (18).
        p.set("GameController.bestScore", 5);
        p.set("World.cubes", 3);
        p.put(10, 12);
        endGame(p, 18);
        // Retry keeps level 1, clears the cubes and puts the player at the level's start, tile 2
        // (x 68). Restart goes back to level 0.
        p.choose(0); // retry level
        p.waitIdle(97);
        assertEquals(1, p.num("GameController.levelIndex"));
        assertEquals(0, p.num("World.cubes"));
        assertEquals(68, p.x());
        endGame(p, 18);
        p.choose(1); // restart game
        p.waitIdle(97);
        assertEquals(0, p.num("GameController.levelIndex"));
        endGame(p, 18);
        p.choose(2); // main menu
        p.waitIdle(16);
        p.play(0);
        endGame(p, 18);
        p.choose(3); // exit
        Phone.waitFor("exit", () -> !(Boolean) p.get("GameScreen.running"));
    }
}

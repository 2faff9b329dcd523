/*
 * Plays whole-game flows on the emulated phone: losing and winning rounds, moving to the next
 * level, wrapping after the last level, the in-game menu, and keeping progress across a restart.
 * All tests share one running game and run in name order. Each starts where the one before ended,
 * so the letter prefixes fix the sequence. loseRound and winRound call RoundTest.hold, edit the
 * world directly to force the outcome, then resume and wait for it.
 */
package game.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final String JAD = "src/test/resources/offline.jad";
    static String[] t;

    @BeforeClass
    public static void start() {
        // A fresh, empty home directory for each run, so nothing saved by an earlier run is found.
        File home = new File("target/home");
        deleteAll(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start(JAD, "file");
        Phone.press('1');
        Phone.toMainMenu();
        t = GameMIDlet.texts;
        Phone.pick(t[19]);
        Phone.await("the game", () -> GameCanvas.state == 2 && GameCanvas.world != null && GameCanvas.world.worldState == 1);
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    static GameWorld world() {
        return GameCanvas.world;
    }

    static void loseRound() {
        Phone.await("play", () -> world().worldState == 1);
        RoundTest.world = world();
        RoundTest.hold();
        for (int i = 0; i < world().chain.size(); ++i) {
            // Pushing every ball forward by the world's end value forces the loss without waiting
            // for the chain to roll.
            world().ball(i).pos += world().end;
        }
        RoundTest.resume();
        // The round counts as over when the world is gone or its state is none of 1, 2 and 4.
        Phone.await("the round lost", () -> world() == null || world().worldState != 1 && world().worldState != 2 && world().worldState != 4);
    }

    static void winRound() {
        Phone.await("play", () -> world().worldState == 1);
        RoundTest.world = world();
        RoundTest.hold();
        // With no balls left to come, no chain and no ball in flight, the level is won.
        world().remaining = 0;
        world().chain.removeAllElements();
        world().flying = null;
        RoundTest.resume();
        Phone.await("the level won", () -> world().worldState == 3);
    }

    @Test
    public void a_aLostRoundCostsALifeUnlessCheatingAndTheLastEndsTheGame() {
        loseRound();
        // The game starts with three lives, so one loss leaves two and the level stays at the
        // first, index 0.
        assertEquals(2, GameWorld.lives);
        assertEquals(0, GameWorld.level);
        GameCanvas.cheatUnlocked = true;
        loseRound();
        assertEquals(2, GameWorld.lives);
        GameCanvas.cheatUnlocked = false;
        // With one life left, the loss ends the game. The level goes back to -1 and lives to 3
        // until play starts again at level 0.
        GameWorld.lives = 1;
        loseRound();
        Phone.toMainMenu();
        assertEquals(-1, GameWorld.level);
        assertEquals(3, GameWorld.lives);
        Phone.pick(t[19]);
        Phone.await("level 1", () -> GameCanvas.state == 2 && world() != null && world().worldState == 1);
        assertEquals(0, GameWorld.level);
    }

    @Test
    public void b_aWonLevelLeadsToTheNextBehindALoadingScreenThatWaitsForAKey() {
        int[] path = GameWorld.waypoints;
        winRound();
        // Level index 1 is announced as "Level 2", with background 1 and a new path.
        Phone.await("the loading screen", () -> GameMIDlet.canvas.loading && GameCanvas.progress >= GameCanvas.target);
        assertTrue(GameCanvas.splashText.startsWith("Level 2"));
        assertEquals(1, GameWorld.bgNumber);
        assertFalse(java.util.Arrays.equals(path, GameWorld.waypoints));
        Phone.sleep(500);
        assertTrue("it waits for a key", GameMIDlet.canvas.loading);
        Phone.press('5');
        // The key only starts the closing curtain, so loading is still true right after the press.
        assertTrue("the curtain closes", GameCanvas.pressTime > 0 && GameMIDlet.canvas.loading);
        Phone.await("the round", () -> !GameMIDlet.canvas.loading && world().worldState == 1);
        assertEquals(1, GameWorld.level);
    }

    @Test
    public void c_afterTheLastLevelTheFirstStartsAgainWithScoreAndLives() {
        // Level 3 is the last. Winning it shows state 3 for over 4 seconds, then level 0 starts
        // again with score and lives kept.
        GameWorld.level = 3;
        world().worldScore = 1234;
        GameWorld.lives = 2;
        winRound();
        Phone.await("the all-levels-done screen", () -> GameCanvas.state == 3);
        long shown = System.currentTimeMillis();
        Phone.await("level 1 again", () -> GameCanvas.state == 2 && world() != null);
        assertTrue(System.currentTimeMillis() - shown > 4000);
        assertEquals(0, GameWorld.level);
        assertEquals(1234, world().worldScore);
        assertEquals(2, GameWorld.lives);
    }

    @Test
    public void d_theGameMenuContinuesShowsHelpAndExitsWithTheGameKept() {
        Phone.await("play", () -> world().worldState == 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the game menu", () -> world().inMenu && GameCanvas.subState == 13);
        assertArrayEquals(new String[]{t[0], t[25], t[2]}, GameCanvas.menuItems);
        Phone.pick(t[0]);
        Phone.await("play again", () -> !world().inMenu);
        // Hiding the canvas opens the game menu, just as the right soft key did.
        GameMIDlet.canvas.hideNotify();
        Phone.await("the game menu", () -> world().inMenu && GameCanvas.subState == 13);
        Phone.pick(t[25]);
        Phone.await("the help menu", () -> GameCanvas.subState == 8);
        Phone.pick(t[26]);
        Phone.await("the page", () -> GameCanvas.dialog != null);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the help menu", () -> GameCanvas.dialog == null && GameCanvas.subState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the game menu", () -> GameCanvas.subState == 13);
        Phone.pick(t[2]);
        Phone.toMainMenu();
        assertEquals(0, GameWorld.level);
        // Leaving the game keeps its world score as the MIDlet's score, the 1234 set in the
        // previous test.
        assertEquals(1234, GameCanvas.score);
    }

    @Test
    public void e_theKeptGameSurvivesARestartAndPlayOffersContinueOrNewGame() {
        Phone.pick(t[2]);
        Phone.await("the MIDlet closed", () -> !GameCanvas.running);
        // a new VM: nothing kept but the record store
        GameWorld.level = -1;
        GameWorld.lives = 3;
        GameCanvas.score = 0;
        GameCanvas.state = GameCanvas.nextState = 0;
        // After the restart, level 0, 2 lives and score 1234 are read back from the record store
        // written on exit.
        Phone.start(JAD, "file");
        Phone.press('1');
        Phone.toMainMenu();
        assertEquals(0, GameWorld.level);
        assertEquals(2, GameWorld.lives);
        assertEquals(1234, GameCanvas.score);
        Phone.pick(t[19]);
        Phone.await("Continue or New game", () -> GameCanvas.subState == 1);
        assertArrayEquals(new String[]{t[0], t[20]}, GameCanvas.menuItems);
        // New game asks for confirmation first. The left soft key accepts and starts over at level
        // 0 with 3 lives.
        Phone.pick(t[20]);
        Phone.await("the warning", () -> GameCanvas.subState == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("level 1", () -> GameCanvas.state == 2 && world() != null && world().worldState == 1);
        assertEquals(0, GameWorld.level);
        assertEquals(3, GameWorld.lives);
        assertNotEquals(1234, world().worldScore);
    }
}

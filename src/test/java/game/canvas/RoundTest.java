/*
 * Plays level one offline, with the tests run in order. a_ starts the game and keeps its world.
 * The later tests pause the loop with hold, rewrite the world's fields into a chosen situation,
 * restart it with resume and wait for the outcome. Each test depends on the world left by the one
 * before it.
 */
package game.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    static GameWorld world;

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/offline.jad");
        Phone.press('1');
        Phone.toMainMenu();
    }

    // stops the game loop through the game menu, as hiding the MIDlet does
    static void hold() {
        // The pause gives the loop time to stop before the world's fields are edited.
        GameMIDlet.canvas.hideNotify();
        Phone.sleep(100);
    }

    static void resume() {
        world.nextRound();
    }

    @Test
    public void a_playStartsLevelOneBehindTheLoadingScreen() {
        Phone.pick(GameMIDlet.texts[19]);
        Phone.await("the game", () -> GameCanvas.state == 2 && GameCanvas.world != null);
        world = GameCanvas.world;
        assertEquals(15, GameCanvas.target);
        assertEquals(0, GameWorld.level);
        assertTrue(world.bannerText.startsWith("Level 1"));
        Phone.await("the chain rolled in", () -> world.worldState == 1 && world.chain.size() > 5);
        assertEquals(0, world.bannerY);
    }

    @Test
    public void b_heldKeysTurnTheLauncherAndFireShoots() {
        int x = world.loadedX;
        GameMIDlet.canvas.keyPressed(Phone.LEFT);
        Phone.sleep(300);
        GameMIDlet.canvas.keyReleased(Phone.LEFT);
        assertTrue("turned left", world.loadedX < x - 5);
        int aim = world.aim;
        Phone.sleep(100);
        assertEquals("stops on release", aim, world.aim);
        // The colour shown as next must become the loaded one after firing.
        int next = world.nextColour;
        Phone.press(Phone.FIRE);
        Phone.await("a ball in flight", () -> world.roundCounter == 1);
        assertEquals("the next ball is loaded", next, world.loadedColour);
    }

    @Test
    public void c_aBallIsInsertedAndMatchesBurstAlsoWhereTheGapCloses() {
        hold();
        // Colours from k-3 to k+3 end up as 2, 1, 1, 0, 0, 1, 2, with 0 and 2 alternating further
        // out; item -1 clears any item on a ball.
        int k = world.chain.size() / 2;
        for (int i = 0; i < world.chain.size(); ++i) {
            DrawNode node = world.ball(i);
            node.item = -1;
            node.colour = i < k - 2 ? ((k - 2 - i) % 2 == 1 ? 2 : 0) : i > k + 2 ? ((i - k - 2) % 2 == 1 ? 2 : 0) : new int[]{1, 1, 0, 0, 1}[i - k + 2];
        }
        DrawNode back = world.ball(k - 3);
        DrawNode front = world.ball(k + 3);
        long score = world.worldScore;
        // The still ball made with 0 sits on ball k and joins the two 0s, so three burst for 30.
        // Closing the gap brings the 1s at k-2, k-1 and k+2 together for a second burst of 60. The
        // 2s at k-3 and k+3 then meet only as a pair.
        world.flying = new DrawNode(0, false);
        // Shifted by 10 bits, the scale the flight coordinates use relative to ball x and y.
        world.flyX = world.ball(k).x << 10;
        world.flyY = world.ball(k).y << 10;
        world.flyDX = world.flyDY = 0;
        world.combo = 1;
        resume();
        Phone.await("both bursts", () -> world.worldScore == score + 30 + 60);
        assertSame("the gap closed", front, world.chain.elementAt(world.chain.indexOf(back) + 1));
        assertTrue(world.labels[0].toString().equals("+30") || world.labels[1].toString().equals("+30"));
    }

    @Test
    public void d_theChainAtTheEndAlarmsThePenguinsAndTheRoundIsLost() {
        hold();
        // Moves the whole chain so its last ball sits six ball spaces before the end.
        int shift = world.end - 6 * GameWorld.SPACE - world.ball(world.chain.size() - 1).pos;
        for (int i = 0; i < world.chain.size(); ++i) {
            world.ball(i).pos += shift;
        }
        resume();
        Phone.await("the alarm", () -> GameCanvas.phase == 1);
        Phone.await("the chain at the end", () -> world.worldState == 2);
        Phone.await("the round lost", () -> world.worldState == 4);
        Phone.await("the next round", () -> world.worldState == 0);
        assertEquals(2, GameWorld.lives);
    }

    @Test
    public void e_aLevelIsWonWhenEveryBallHasBurst() {
        Phone.await("play", () -> world.worldState == 1);
        hold();
        // Nothing left to come, no chain and no ball in flight make the level won.
        world.remaining = 0;
        world.chain.removeAllElements();
        world.flying = null;
        resume();
        Phone.await("the level won", () -> world.worldState == 3 && GameWorld.animCount > 0);
        assertNotNull(world.fireworks);
    }
}

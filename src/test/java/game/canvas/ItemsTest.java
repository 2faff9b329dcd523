/*
 * Checks each special ball's effect inside a running round. Before every test, hold pauses the
 * game and rebuilds the chain around ball k. shootAt then drops a colour-0 ball onto k, whose item
 * has been set, so three colour-0 balls meet. Going by the tests' names and waits, items 0 to 4
 * are lightning, bomb, multi-colour, slow and reverse, 7 is coins and 8 an extra life. All tests
 * share one world and run in name order; z_ comes last because it ends the level.
 */
package game.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static GameWorld world;
    int k;

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/offline.jad");
        Phone.press('1');
        Phone.toMainMenu();
        Phone.pick(GameMIDlet.texts[19]);
        Phone.await("play", () -> GameCanvas.world != null && GameCanvas.world.worldState == 1);
        world = RoundTest.world = GameCanvas.world;
    }

    // the game held, the chain coloured 1, 2, 1, 2 ... with two balls of colour 0 in the middle, the second carrying item
    @Before
    public void hold() {
        // More than 12 balls puts k at 6 or above, so every index the tests use, from 2 up to k+5,
        // exists.
        Phone.await("play", () -> world.worldState == 1 && world.chain.size() > 12 && !world.inMenu);
        RoundTest.hold();
        world.remaining = 30;
        k = world.chain.size() / 2;
        for (int i = 0; i < world.chain.size(); ++i) {
            world.ball(i).colour = 1 + i % 2;
            world.ball(i).item = -1;
        }
        world.ball(k - 1).colour = 0;
        world.ball(k).colour = 0;
    }

    // a ball of colour at ball k's place: it is inserted there
    void shootAt(int colour, int item) {
        world.ball(k).item = item;
        world.flying = new DrawNode(colour, false);
        // Positions in flight are fixed point with 10 fraction bits, so the ball's pixel x and y
        // are shifted left by 10. Zero speed keeps the ball where it is placed.
        world.flyX = world.ball(k).x << 10;
        world.flyY = world.ball(k).y << 10;
        world.flyDX = world.flyDY = 0;
        RoundTest.resume();
    }

    @Test
    public void lightningBurstsEveryBallOfThatColourWithBoltAndSparks() {
        Vector<DrawNode> zeros = new Vector<>();
        // Balls 2, 6, 10 and so on below k-3 turn colour 0 away from the shot, so only the
        // lightning can remove them.
        for (int i = 2; i < k - 3; i += 4) {
            world.ball(i).colour = 0;
            zeros.addElement(world.ball(i));
        }
        shootAt(0, 0);
        Phone.await("the lightning", () -> GameWorld.lightningUntil > GameWorld.clock);
        for (Object ball : zeros) {
            assertFalse(world.chain.contains(ball));
        }
        assertEquals(GameMIDlet.texts[42], world.statusMsg.toString());
        assertTrue(sparks(0));
    }

    @Test
    public void bombBurstsTheBallsAroundItWithBlastAndShake() {
        DrawNode near = world.ball(k + 2);
        DrawNode far = world.ball(k + 5);
        shootAt(0, 1);
        Phone.await("the shake", () -> GameWorld.shakeUntil > GameWorld.clock);
        // Ball k+2 lies within the blast, and ball k+5 lies beyond it.
        assertFalse(world.chain.contains(near));
        assertTrue(world.chain.contains(far));
        assertEquals(1, world.blasts.size());
    }

    @Test
    public void multiColourMatchesAnyColour() {
        shootAt(0, 2);
        Phone.await("the multi-colour ball loaded", () -> world.loadedColour == -1);
        RoundTest.hold();
        DrawNode two = world.ball(k + 2);
        // Its neighbours take its colour, so the multi-colour ball fired at it completes a run of
        // three.
        world.ball(k + 1).colour = world.ball(k + 3).colour = two.colour;
        world.flying = new DrawNode(world.loadedColour, false);
        world.flyX = two.x << 10;
        world.flyY = two.y << 10;
        world.flyDX = world.flyDY = 0;
        RoundTest.resume();
        Phone.await("the match", () -> !world.chain.contains(two));
    }

    @Test
    public void slowHalvesTheChainsSpeedAndReverseRollsItBack() {
        shootAt(0, 3);
        Phone.await("slow", () -> world.slowUntil > GameWorld.clock);
        Phone.sleep(1500);
        int pos = head();
        long time = GameWorld.clock;
        Phone.sleep(1000);
        // Speed is in positions per millisecond, measured after the slowdown has had 1.5 seconds
        // to take hold.
        int speed = (int) ((head() - pos) / (GameWorld.clock - time));
        assertTrue("slowed to " + speed, speed > 0 && speed <= 3 + level());
        // Calling hold again rebuilds the chain, so the reverse item works on a fresh set of
        // balls.
        hold();
        shootAt(0, 4);
        Phone.await("reverse", () -> world.reverseUntil > GameWorld.clock);
        Phone.sleep(500);
        pos = head();
        Phone.sleep(500);
        assertTrue(head() < pos);
    }

    static boolean sparks(int type) {
        for (int slot = 0; slot < world.sparkType.length; ++slot) {
            // A slot counts as live when its type matches and the fifth value of its first entry
            // is positive.
            if (world.sparkType[slot] == type && world.sparks[slot][0][4] > 0) {
                return true;
            }
        }
        return false;
    }

    static int head() {
        // The chain's last ball: its pos grows as the chain rolls forward and falls when it rolls
        // back.
        return world.ball(world.chain.size() - 1).pos;
    }

    static int level() {
        return GameWorld.level;
    }

    @Test
    public void coinsAppearAndABallInFlightTakesOne() {
        shootAt(0, 7);
        Phone.await("coins", () -> world.coinTimes[0] > GameWorld.clock + 5000);
        RoundTest.hold();
        long score = world.worldScore;
        world.flying = new DrawNode(0, false);
        world.flyX = world.coinPos[0] << 10;
        world.flyY = world.coinPos[0 + 1] << 10;
        world.flyDX = 0;
        // The ball starts on the coin and moves upward. A taken coin's time turns negative and
        // adds at least 100 to the score.
        world.flyDY = -1 << 10;
        RoundTest.resume();
        Phone.await("the coin taken", () -> world.coinTimes[0] < 0);
        assertTrue(world.worldScore >= score + 100);
    }

    @Test
    public void extraLifeAddsALife() {
        int lives = GameWorld.lives;
        shootAt(0, 8);
        Phone.await("a life more", () -> GameWorld.lives == lives + 1);
    }

    @Test
    public void z_burstsThrowFireSparksAndTheWonLevelHasFireworks() {
        shootAt(0, -1);
        Phone.await("fire sparks", () -> sparks(1));
        RoundTest.hold();
        world.remaining = 0;
        world.chain.removeAllElements();
        world.flying = null;
        RoundTest.resume();
        Phone.await("fireworks along the path", () -> world.worldState == 3 && GameWorld.animCount > 24);
        Image screen = Image.createImage(176, 220);
        GameMIDlet.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The sampled point is the path's second waypoint, read as x then y.
        screen.getRGB(pixel, 0, 1, GameWorld.waypoints[2], GameWorld.waypoints[3], 1, 1);
        assertEquals(0xff7800, pixel[0] & 0xffffff);
    }
}

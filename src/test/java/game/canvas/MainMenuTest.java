/*
 * Exercises the start of the game on the emulated phone: the intro and skipping it, moving through
 * the main menu, entering the cheat code, and exiting. The tests run in name order on one MIDlet.
 * d_ closes it, so it must stay last.
 */
package game.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/offline.jad");
    }

    @Test
    public void a_introGoesToTheMenuByItselfAndAtOnceOnAKey() {
        assertEquals(0, GameCanvas.state);
        long started = System.currentTimeMillis();
        Phone.toMainMenu();
        assertTrue("the intro plays first", System.currentTimeMillis() - started > 1000);
        // Setting nextState to 0 sends the game back to the intro, so it can be timed again with a
        // key.
        GameCanvas.nextState = 0;
        Phone.await("the intro again", () -> GameCanvas.state == 0);
        started = System.currentTimeMillis();
        Phone.press('1');
        Phone.toMainMenu();
        assertTrue("a key skips the intro", System.currentTimeMillis() - started < 1000);
    }

    @Test
    public void b_leftAndRightMoveThroughTheMenuWithTheMarqueeTitle() {
        String[] t = GameMIDlet.texts;
        assertArrayEquals("no Online scores without Scores-URL", new String[]{t[19], t[25], t[29], t[2]}, GameCanvas.menuItems);
        Phone.sleep(300);
        assertTrue("the marquee runs", GameCanvas.animTime > 0);
        Phone.press(Phone.LEFT);
        // Left from the first item wraps to the last of the four, and two presses right wrap
        // through 0 to 1.
        assertEquals(3, GameCanvas.selectedIndex);
        assertTrue("the marquee starts again", GameCanvas.animTime < 10000);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, GameCanvas.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.await("the Help menu", () -> GameCanvas.subState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.toMainMenu();
    }

    @Test
    public void c_cheatCodeUnlocksAndAWrongDigitStartsItAgain() {
        Phone.press('8', '7', '8', '7', '8', '4', '8', '6', '1', '7');
        Phone.sleep(200);
        assertFalse(GameCanvas.cheatUnlocked);
        // The first run has a 1 before its final 7 and leaves the cheat locked. A wrong digit
        // restarts the entry, so the nine digits that follow unlock it.
        Phone.press('8', '7', '8', '7', '8', '4', '8', '6', '7');
        Phone.await("the cheat unlocked", () -> GameCanvas.cheatUnlocked);
    }

    @Test
    public void d_exitClosesTheMidlet() {
        Phone.toMainMenu();
        Phone.pick(GameMIDlet.texts[2]);
        Phone.await("the MIDlet closed", () -> !GameCanvas.running && MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
    }
}

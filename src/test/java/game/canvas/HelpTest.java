/*
 * Walks the help screens on the emulated phone: the help menu, its scrolling text pages, the item
 * list with its icons, and the About page. The tests run in name order on one MIDlet. c_ starts
 * from the help menu that b_ leaves open, so they depend on that order.
 */
package game.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    static String[] t;

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/offline.jad");
        Phone.press('1');
        Phone.toMainMenu();
        t = GameMIDlet.texts;
    }

    @Test
    public void a_helpOpensItsMenuAndBackReturns() {
        // Help is picked from the main menu, and the back key returns there, so the next test
        // starts from the main menu.
        Phone.pick(t[25]);
        Phone.await("the Help menu", () -> GameCanvas.subState == 8);
        assertArrayEquals(new String[]{t[26], t[27], t[28]}, GameCanvas.menuItems);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.toMainMenu();
    }

    @Test
    public void b_textPagesScrollAndCloseToTheHelpMenu() {
        Phone.pick(t[25]);
        Phone.pick(t[26]);
        Phone.await("the How to play page", () -> GameCanvas.dialog != null);
        assertEquals(t[33], GameCanvas.dialog.text);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        // Two presses down and one up leave the page scrolled to 10.
        assertEquals(10, GameCanvas.dialog.scrollY);
        // Fire closes the page, as the right soft key does for the next page.
        Phone.press(Phone.FIRE);
        Phone.await("the Help menu", () -> GameCanvas.dialog == null && GameCanvas.subState == 8);
        Phone.pick(t[27]);
        Phone.await("the Keys page", () -> GameCanvas.dialog != null && t[34].equals(GameCanvas.dialog.text));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the Help menu", () -> GameCanvas.dialog == null && GameCanvas.subState == 8);
    }

    @Test
    public void c_itemListShowsTheIconsAndScrolls() {
        Phone.pick(t[28]);
        Phone.await("the item list", () -> GameCanvas.subState == 11);
        // Painting into an off-screen image the size of the screen lets the test read a drawn
        // pixel back.
        Image screen = Image.createImage(176, 220);
        GameMIDlet.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 20, 42 + 84 + 31, 1, 1);
        assertEquals("the bomb's icon beside its part", 0xffffe6, pixel[0] & 0xffffff);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(20, GameMIDlet.canvas.scrollY);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the Help menu", () -> GameCanvas.subState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.toMainMenu();
    }

    @Test
    public void d_aboutShowsTheVersion() {
        Phone.pick(t[29]);
        Phone.await("the About page", () -> GameCanvas.dialog != null);
        assertTrue(GameCanvas.dialog.text.contains("version 1.0."));
        Phone.press(Phone.SOFT_LEFT);
        Phone.toMainMenu();
    }
}

/*
 * Every wait polls the game's static fields every 10 ms and fails the test after 20 seconds. press
 * and pick build on it, so each key is consumed before the next one is sent.
 */
package game.canvas;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.bubbles.GameMIDlet;

/** Runs the MIDlet in MicroEmulator's headless mode inside the test JVM and presses its keys. */
final class Phone {
    /**
     * Key codes passed to keyPressed; digit keys are passed as their characters, such as '1'.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String jad) {
        start(jad, "memory");
    }

    /**
     * rms selects the record store kind. The system class loader lets the tests see the same
     * static fields the MIDlet uses.
     */
    static void start(String jad, String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "z.playw.bubbles.GameMIDlet", "--propertiesjad", jad});
        await("the canvas runs", () -> GameMIDlet.canvas != null && GameCanvas.running);
    }

    /**
     * Each key is pressed and released, then awaited until the canvas reports no pending
     * characters, plus 40 ms, so presses never pile up.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameMIDlet.canvas.keyPressed(keyCode);
            GameMIDlet.canvas.keyReleased(keyCode);
            await("the key taken", () -> !GameCanvas.keyInput.hasChars);
            sleep(40);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    /**
     * Wraps the interrupt in an unchecked exception so callers need not declare it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // the main menu, idle and settled
    static void toMainMenu() {
        await("the main menu", () -> GameCanvas.state == 1 && GameCanvas.subState == 0 && GameCanvas.menuItems != null && GameCanvas.dialog == null && !GameMIDlet.canvas.loading);
    }

    // moves the menu's selection to the item with that text and picks it
    static void pick(String item) {
        await("a menu holding " + item, () -> GameCanvas.menuItems != null && java.util.Arrays.asList(GameCanvas.menuItems).contains(item));
        // Moves right in state 1 and down elsewhere; more than 10 presses without reaching the
        // item fail the test.
        for (int presses = 0; !item.equals(GameCanvas.menuItems[GameCanvas.selectedIndex]); ++presses) {
            if (presses > 10) {
                fail("cannot select " + item + " in state " + GameCanvas.state + "/" + GameCanvas.subState);
            }
            press(GameCanvas.state == 1 ? RIGHT : DOWN);
        }
        press(FIRE);
    }
}

/*
 * Turns key codes into a queue of characters the game reads. Digits queue as their own characters,
 * soft keys and game actions as control characters '\0' to '\6', and left and right also set held
 * flags used for aiming. In mode 1, digit keys instead type letters into text by multi-tap. press
 * adds to a 32-entry ring buffer and nextChar takes from it, with every queue access synchronized
 * on this object.
 */
package game.canvas;

import javax.microedition.lcdui.Canvas;

import z.playw.bubbles.GameMIDlet;

public final class KeyInput {
    public boolean hasChars;
    public int mode;
    public boolean leftHeld;
    public boolean rightHeld;
    public int maxLength = 8;
    public final StringBuffer text = new StringBuffer();
    /**
     * One group of letters per digit key.
     */
    private final String[] layout = new String[10];
    private final char[] queue = new char[32];
    private int head;
    private int tail;
    private int lastKey = -1;
    private int tapCount;
    private long lastTapTime;

    public KeyInput(String keys) {
        int start = 0;
        for (int key = 0; key < 10; ++key) {
            int end = keys.indexOf('^', start);
            // Key k gets the k-th group of the '^'-separated string.
            layout[key] = end < 0 ? keys.substring(start) : keys.substring(start, end);
            start = end + 1;
        }
    }

    public synchronized void press(int keyCode) {
        char key;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are the character codes '0' to '9', so digits queue as
            // themselves.
            key = (char) keyCode;
            if (mode == 1) {
                type(keyCode - Canvas.KEY_NUM0);
                return;
            }
        } else if (keyCode == -6) {
            key = '\0';
        } else if (keyCode == -7) {
            key = '\1';
        } else {
            switch (GameMIDlet.canvas.getGameAction(keyCode)) {
                case Canvas.FIRE:
                    key = '\2';
                    break;
                case Canvas.LEFT:
                    key = '\3';
                    break;
                case Canvas.RIGHT:
                    key = '\4';
                    break;
                case Canvas.UP:
                    key = '\5';
                    break;
                case Canvas.DOWN:
                    key = '\6';
                    break;
                default:
                    return;
            }
        }
        // The flags stay set until any key is released, because release clears both.
        leftHeld |= key == '\3' || key == '4';
        rightHeld |= key == '\4' || key == '6';
        queue[tail] = key;
        tail = (tail + 1) % queue.length;
        // When the buffer is full, the oldest character is dropped so the newest fits.
        if (tail == head) {
            head = (head + 1) % queue.length;
        }
        hasChars = true;
    }

    public synchronized void release(int keyCode) {
        leftHeld = false;
        rightHeld = false;
    }

    public synchronized char nextChar() {
        // Valid only while hasChars is true; otherwise the call returns a stale slot.
        char key = queue[head];
        head = (head + 1) % queue.length;
        hasChars = head != tail;
        return key;
    }

    public synchronized void clear() {
        // Resetting lastKey ends any multi-tap run.
        head = tail;
        hasChars = false;
        lastKey = -1;
        leftHeld = false;
        rightHeld = false;
    }

    // multi-tap: the same key again within a second changes the last letter
    private void type(int key) {
        long now = System.currentTimeMillis();
        String letters = layout[key];
        if (key == lastKey && now - lastTapTime < 1000L && text.length() > 0) {
            // E.g. with "abc", taps give a, b, c, a; repeats replace the last letter, so maxLength
            // does not limit them.
            tapCount = (tapCount + 1) % letters.length();
            text.setCharAt(text.length() - 1, letters.charAt(tapCount));
        } else if (text.length() < maxLength) {
            tapCount = 0;
            text.append(letters.charAt(0));
        }
        lastKey = key;
        lastTapTime = now;
    }
}

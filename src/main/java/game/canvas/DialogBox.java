/*
 * Modal dialog boxes that block the calling thread until they close. Each entry point builds a
 * box, puts it in GameCanvas.dialog so the canvas paints it through draw, and then loops with a
 * redraw every 20 ms. In run, the loop pumps the canvas's processInput and waits for onKey to set
 * a nonzero answer, or, for a progress box, for its thread to end. input instead reads multi-tap
 * characters straight from GameCanvas.keyInput. close follows every loop so the canvas stops
 * drawing the box.
 */
package game.canvas;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

public final class DialogBox {
    final String text;
    private final ProgressListener font;
    private final int color;
    private final int type;
    private final int width;
    private final int height;
    private final boolean scroll;
    private final boolean plain;
    private final boolean withBackground;
    private final boolean page;
    private boolean typing;
    private Thread thread;
    private int answer;
    int scrollY;
    private int scrollMax;

    private DialogBox(String text, ProgressListener font, int color, int type, int width, int height, boolean scroll, boolean plain, boolean withBackground, boolean page) {
        this.text = text;
        this.font = font;
        this.color = color;
        this.type = type;
        this.width = width;
        this.height = height;
        this.scroll = scroll;
        this.plain = plain;
        this.withBackground = withBackground;
        this.page = page;
        // The scroll limit is how far the wrapped text overflows the inner area, which leaves a 4
        // px margin on each side; e.g. 10 rows of 14 px in a 117 px box give 140 - 109 = 31, and
        // text that fits gives 0.
        int textHeight = font.measure(text.toCharArray(), width - 8).length * font.getLineHeight();
        this.scrollMax = Math.max(0, textHeight - (height - 8));
    }

    public static int show(String text, ProgressListener font, int color, int type) {
        // Type 0 shows only OK and type 1 adds Cancel; 156x117 centres on the 176 px wide screen.
        return new DialogBox(text, font, color, type, 156, 117, false, false, false, false).run();
    }

    public static int showText(String text, ProgressListener font, int color, int type, int w, int h, boolean scroll, boolean plain, boolean withBackground) {
        return new DialogBox(text, font, color, type, w, h, scroll, plain, withBackground, true).run();
    }

    public static void showProgress(String text, ProgressListener font, int color, Thread thread) {
        // Type -1 has no buttons and ignores OK, so only the end of the thread closes the box.
        DialogBox box = new DialogBox(text, font, color, -1, 156, 117, false, false, false, false);
        box.thread = thread;
        box.run();
    }

    // letters typed by multi-tap; OK takes min letters or more, back on an empty field gives ""
    public static String input(String prompt, ProgressListener font, int color, int min, int max) {
        KeyInput keys = GameCanvas.keyInput;
        DialogBox box = new DialogBox(prompt, font, color, 1, 156, 117, false, false, false, false);
        // typing makes draw append the typed letters and a "_" cursor on a new line under the
        // prompt.
        box.typing = true;
        keys.clear();
        keys.text.setLength(0);
        keys.maxLength = max;
        // Mode 1 routes digit keys into multi-tap typing, so only soft keys and navigation keys
        // reach the queue, and the switch acts on OK, fire and back alone.
        keys.mode = 1;
        GameCanvas.dialog = box;
        String result = null;
        while (result == null) {
            while (result == null && keys.hasChars) {
                switch (keys.nextChar()) {
                    case '\0':
                    case '\2':
                        if (keys.text.length() >= min) {
                            result = keys.text.toString();
                        }
                        break;
                    case '\1':
                        if (keys.text.length() == 0) {
                            result = "";
                        } else {
                            keys.text.setLength(keys.text.length() - 1);
                        }
                        break;
                }
            }
            // Each pass redraws so every typed letter shows, then polls again 20 ms later.
            pause();
        }
        keys.mode = 0;
        keys.clear();
        close();
        return result;
    }

    private int run() {
        GameCanvas.keyInput.clear();
        GameCanvas.dialog = this;
        // answer stays 0 until onKey accepts a key; for a progress box the loop also ends when the
        // thread dies.
        while (this.answer == 0 && (this.thread == null || this.thread.isAlive())) {
            GameMIDlet.canvas.processInput();
            pause();
        }
        close();
        return this.answer;
    }

    private static void pause() {
        GameMIDlet.canvas.redraw();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void close() {
        GameCanvas.dialog = null;
        GameCanvas.needsRedraw = true;
    }

    public void onKey(char key) {
        switch (key) {
            case '\0':
            case '\2':
            case '5':
                // Progress boxes (type -1) never answer OK.
                if (this.type >= 0) {
                    this.answer = 1;
                }
                break;
            case '\1':
                // Back answers only boxes that show a Cancel or Close button, matching draw.
                if (this.type == 1 || this.page) {
                    this.answer = 2;
                }
                break;
            case '\5':
            case '2':
                // Scrolling moves in 10 px steps, clamped to 0..scrollMax.
                this.scrollY = Math.max(0, this.scrollY - 10);
                break;
            case '\6':
            case '8':
                this.scrollY = Math.min(this.scrollMax, this.scrollY + 10);
                break;
        }
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (GameCanvas.menuBkg != null) {
            g.drawImage(GameCanvas.menuBkg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.page && GameCanvas.title != null) {
            GameCanvas.drawPanel(g, GameCanvas.title, 20, 5, 136, 32, true, true, false);
        }
        int x = (176 - this.width) / 2;
        // Pages sit under the title panel, which ends at y 37; other boxes centre in the 200 px
        // above the button row, e.g. a 156x117 box lands at (10, 41).
        int y = this.page ? 37 : (200 - this.height) / 2;
        GameCanvas.drawPanel(g, null, x, y, this.width, this.height, this.scroll, this.plain, this.withBackground);
        g.setClip(x, y, this.width, this.height);
        g.setColor(this.color);
        g.fillRect(x, y + 2, this.width, this.height - 4);
        String shown = this.typing ? this.text + "\n" + GameCanvas.keyInput.text + "_" : this.text;
        // The height passed includes scrollMax. When the text overflows, h equals the full text
        // height, so centring puts the first row at the top margin and scrollY shifts it up. When
        // the text fits, scrollMax is 0 and the text centres in the inner area.
        this.font.drawText(g, shown, x + 4, y + 4 - this.scrollY, this.width - 8, this.height - 8 + this.scrollMax, this.page ? Graphics.TOP | Graphics.LEFT : Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(0, 0, 176, 220);
        // The buttons mirror onKey: OK for every box with a type, Cancel for type 1, and Close
        // otherwise on pages.
        if (this.type >= 0) {
            GameCanvas.drawOkButton(g, 2, 200);
        }
        if (this.type == 1) {
            GameCanvas.drawCancelButton(g, 173, 200);
        } else if (this.page) {
            GameCanvas.drawCloseButton(g, 173, 200);
        }
    }
}

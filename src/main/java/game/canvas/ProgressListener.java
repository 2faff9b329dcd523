package game.canvas;

import javax.microedition.lcdui.Graphics;

/** What the dialogs draw their text with: the game's fonts implement it. */
public interface ProgressListener {
    int getLineHeight();

    void drawString(Graphics g, String s, int x, int y, int anchor);

    void drawText(Graphics g, String s, int x, int y, int w, int h, int align);

    short[][] measure(char[] chars, int maxWidth);
}

package game.canvas;

import javax.microedition.lcdui.Graphics;

public final class DrawNode {
    public DrawNode next;

    public void draw(Graphics g, boolean animate) {
    }

    public static void drawIcon(Graphics g, int x, int y, int colour) {
    }
}

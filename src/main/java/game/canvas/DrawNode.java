/*
 * One entry in GameWorld's linked draw list, drawn at its screen x and y. It can be a chain ball
 * with a path position and an optional item, the ball in flight, or a bomb blast.
 */
package game.canvas;

import javax.microedition.lcdui.Graphics;

public final class DrawNode {
    public DrawNode next;
    public int colour;
    public int item = -1;
    public int pos;
    public int x;
    public int y;
    public boolean blast;
    public long time;

    // a ball (colour -1: multi-colour) or, with blast, a bomb's blast
    public DrawNode(int colour, boolean blast) {
        this.colour = colour;
        this.blast = blast;
    }

    public void draw(Graphics g, boolean animate) {
        if (this.blast) {
            // The blast animates from its start time; when the sprite call returns -1 the time
            // becomes -1, which GameWorld.updateEffects takes as the signal to drop the blast.
            if (GameCanvas.bombSprites.draw(g, 0, GameWorld.clock - this.time, this.x, this.y, (byte) 0, false) == -1) {
                this.time = -1L;
            }
            return;
        }
        drawIcon(g, this.x, this.y, this.colour);
        if (this.item >= 0) {
            // The item overlay animates on the world clock, or stays on its first frame when
            // animate is false.
            GameCanvas.itemSprites.draw(g, this.item, animate ? GameWorld.clock : 0L, this.x, this.y, (byte) 0, true);
        }
    }

    public static void drawIcon(Graphics g, int x, int y, int colour) {
        g.drawImage(colour < 0 ? GameCanvas.multiColorImage : GameCanvas.bubbleImages[colour], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}

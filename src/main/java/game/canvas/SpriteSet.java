/*
 * Draws animated sprites from one sheet whose frames sit side by side in a single row. The
 * constructor parses a small binary header giving the frame size and the frame list of each
 * animation. draw turns elapsed time into an index into one of those lists and draws the frame
 * found there.
 */
package game.canvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
    private final Image sheet;
    private final int frameWidth;
    private final int frameHeight;
    private final byte[][] animations;
    private final int anchor;
    private final int duration;

    public SpriteSet(byte[] aej, Image sheet, boolean centred, int duration) {
        // Width and height are big-endian 16-bit values: bytes 0x01, 0x20 give 288.
        this.frameWidth = (aej[0] & 0xff) << 8 | aej[1] & 0xff;
        this.frameHeight = (aej[2] & 0xff) << 8 | aej[3] & 0xff;
        this.animations = new byte[aej[4]][];
        int offset = 5;
        for (int i = 0; i < this.animations.length; ++i) {
            this.animations[i] = new byte[aej[offset]];
            System.arraycopy(aej, offset + 1, this.animations[i], 0, this.animations[i].length);
            offset += this.animations[i].length + 1;
        }
        // When no sheet is passed in, whatever follows the last frame list is decoded as the sheet
        // image.
        this.sheet = sheet != null ? sheet : Image.createImage(aej, offset, aej.length - offset);
        this.anchor = centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT;
        this.duration = duration;
    }

    // the frame of anim at time ms; past its end without loop nothing is drawn and -1 returned
    public int draw(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
        byte[] frames = this.animations[anim];
        // Time scales linearly over duration. With 4 frames and duration 400, time 250 gives index
        // 2. Time 450 gives 4, which wraps to 0 with loop and otherwise ends the animation.
        int index = (int) (Math.max(time, 0L) * frames.length / this.duration);
        if (loop) {
            index %= frames.length;
        } else if (index >= frames.length) {
            return -1;
        }
        this.drawFrame(g, frames[index], x, y, transform);
        return frames[index];
    }

    public void drawPlain(Graphics g, int anim, long time, int x, int y, boolean loop) {
        this.draw(g, anim, time, x, y, (byte) 0, loop);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
        g.drawRegion(this.sheet, frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, transform, x, y, this.anchor);
    }
}

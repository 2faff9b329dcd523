/*
 * Draws text in one platform font and colour, wrapped to a width. measure splits the characters
 * into rows at spaces and newlines, and drawText places those rows using the anchor flags of
 * Graphics. DialogBox uses the same measure to size its scroll range.
 */
package game.canvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont implements ProgressListener {
    public final int lineHeight;
    private final Font font;
    private final int color;

    public GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
        this.lineHeight = font.getHeight();
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void drawText(Graphics g, String s, int x, int y, int w, int h, int align) {
        char[] chars = s.toCharArray();
        short[][] rows = measure(chars, w);
        int top = y;
        // VCENTER centres the whole block of rows in h; otherwise the rows start at y.
        if ((align & Graphics.VCENTER) != 0) {
            top = y + (h - rows.length * lineHeight) / 2;
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < rows.length; ++i) {
            int left = x;
            // RIGHT puts each row flush right and LEFT flush left; anything else, such as HCENTER,
            // centres each row by its own width.
            if ((align & Graphics.RIGHT) != 0) {
                left = x + w - rows[i][2];
            } else if ((align & Graphics.LEFT) == 0) {
                left = x + (w - rows[i][2]) / 2;
            }
            g.drawChars(chars, rows[i][0], rows[i][1] - rows[i][0], left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // one row per wrapped line: {start, end, width}
    public short[][] measure(char[] chars, int maxWidth) {
        Vector rows = new Vector();
        int start = 0;
        // Because of <=, empty text yields one empty row {0, 0, 0}, and a trailing newline yields
        // a final empty row.
        while (start <= chars.length) {
            int end = start;
            int lastBreak = -1;
            while (end < chars.length && chars[end] != '\n') {
                if (chars[end] == ' ') {
                    lastBreak = end;
                }
                // A row ends at the first character that would push it past maxWidth, going back
                // to the last space in the row when there is one. A row always keeps at least one
                // character, so a character wider than maxWidth still lets the loop advance.
                if (font.charsWidth(chars, start, end + 1 - start) > maxWidth && end > start) {
                    if (lastBreak > start) {
                        end = lastBreak;
                    }
                    break;
                }
                ++end;
            }
            // Start, end and width are stored as shorts.
            rows.addElement(new short[]{(short) start, (short) end, (short) font.charsWidth(chars, start, end - start)});
            // The newline or space at the break is skipped so the next row does not begin with it.
            start = end < chars.length && (chars[end] == '\n' || chars[end] == ' ') ? end + 1 : end;
            if (end >= chars.length) {
                break;
            }
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }
}

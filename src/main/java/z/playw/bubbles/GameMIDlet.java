/*
 * Runs the game as a MIDlet. The first startApp loads saved progress, texts and fonts, builds the
 * canvas and starts its loop on a thread of its own; destroyApp writes progress back. Progress is
 * one record holding the player's name, level, lives and score, read and written in the same
 * order. The static helpers recolour palette-based PNG images: findPaletteIndex locates a colour
 * in the PLTE chunk, and recolorImage rewrites entries and recomputes the chunk's checksum.
 */
package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.canvas.GameCanvas;
import game.canvas.GameFont;
import game.canvas.GameWorld;
import game.canvas.NetworkRequest;
import game.canvas.ResourceLoader;

public final class GameMIDlet extends MIDlet {
    public static GameCanvas canvas;
    public static String[] texts;
    public static String[] netTexts;
    public static GameFont font;
    public static GameFont menuFont;
    public static Random random = new Random();
    public static StringBuffer playerName = new StringBuffer();
    public static short[][] palettes;
    public String version;

    static {
        // row 0: the colour of blueBubble.png's palette; the others: the colours made from it
        palettes = new short[][]{
                {32, 96, 255},
                {230, 40, 40},
                {40, 200, 60},
                {250, 220, 30},
                {180, 60, 220}};
    }

    protected void startApp() {
        // Only the first call sets up. Once GameCanvas.midlet is this MIDlet, a later startApp,
        // such as after a pause, returns at once and keeps the running game.
        if (GameCanvas.midlet == this) {
            return;
        }
        version = getAppProperty("MIDlet-Version");
        // Settings load first, so the saved level, lives and score are already in place when the
        // canvas is built.
        loadSettings();
        texts = readLines("texts.txt");
        netTexts = readLines("netTexts.txt");
        font = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff);
        menuFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff);
        // Online scores depend only on whether the descriptor carries a Scores-URL property.
        NetworkRequest.premium = getAppProperty("Scores-URL") != null;
        canvas = new GameCanvas(this);
        canvas.enterState();
        GameCanvas.loadSprites();
        Display.getDisplay(this).setCurrent(canvas);
        // The loop runs on its own thread, so startApp returns to the platform instead of blocking
        // it.
        new Thread() {
            public void run() {
                canvas.runLoop();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        saveSettings();
    }

    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            String all = new String(ResourceLoader.instance().readBytes(name), "UTF-8");
            int start = 0;
            // Splits on '\n' only: "a\nb" gives ["a", "b"], and a trailing newline adds a final
            // empty string. If reading or decoding fails, no lines have been gathered yet and the
            // result is an empty array.
            for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(all.substring(start, end));
            }
            lines.addElement(all.substring(start));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Record 1 is the only record used; with an empty store the static defaults stay as
            // they are.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                playerName.append(in.readUTF());
                GameWorld.level = in.readInt();
                GameWorld.lives = in.readInt();
                GameCanvas.score = in.readLong();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName.toString());
            out.writeInt(GameWorld.level);
            out.writeInt(GameWorld.lives);
            out.writeLong(GameCanvas.score);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String replace(String s, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        // Each match appends the text before it plus the replacement: replace("a%b%", "%", "x")
        // gives "axbx".
        for (int found; (found = s.indexOf(from, start)) >= 0; start = found + from.length()) {
            result.append(s.substring(start, found)).append(to);
        }
        return result.append(s.substring(start)).toString();
    }

    // the PLTE chunk's offset in a PNG, -1 when it has none
    private static int findPalette(byte[] png) {
        // Chunks start after the 8-byte signature. Each one takes its data length plus 12 bytes
        // for length, type and CRC, so a 13-byte IHDR at 8 puts the next chunk at 33.
        for (int offset = 8; offset + 8 <= png.length; ) {
            int length = readInt(png, offset);
            if (png[offset + 4] == 'P' && png[offset + 5] == 'L' && png[offset + 6] == 'T' && png[offset + 7] == 'E') {
                return offset;
            }
            offset += length + 12;
        }
        return -1;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static short findPaletteIndex(byte[] png, short[] rgb) {
        int chunk = findPalette(png);
        if (chunk >= 0) {
            // Each palette entry is three bytes, compared as unsigned values with the wanted red,
            // green and blue. -1 means there is no palette or no matching entry.
            int count = readInt(png, chunk) / 3;
            for (int i = 0; i < count; ++i) {
                int at = chunk + 8 + i * 3;
                if ((png[at] & 0xff) == rgb[0] && (png[at + 1] & 0xff) == rgb[1] && (png[at + 2] & 0xff) == rgb[2]) {
                    return (short) i;
                }
            }
        }
        return -1;
    }

    /**
     * Each row is {palette index, red, green, blue}, and rows with a negative index, as
     * findPaletteIndex returns for a missing colour, are skipped. The input is copied, so the
     * caller's bytes stay unchanged for other recolourings. null comes back when the image has no
     * palette.
     */
    public static byte[] recolorImage(byte[] png, short[][] rows) {
        int chunk = findPalette(png);
        if (chunk < 0) {
            return null;
        }
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i][0] >= 0) {
                int at = chunk + 8 + rows[i][0] * 3;
                copy[at] = (byte) rows[i][1];
                copy[at + 1] = (byte) rows[i][2];
                copy[at + 2] = (byte) rows[i][3];
            }
        }
        int length = readInt(copy, chunk);
        int crc = 0xffffffff;
        // The PNG CRC-32 uses the reflected polynomial 0xedb88320 and covers the chunk type and
        // data but not the length. It is stored big-endian right after the data; without it,
        // decoders would reject the changed chunk.
        for (int i = chunk + 4; i < chunk + 8 + length; ++i) {
            crc ^= copy[i] & 0xff;
            for (int bit = 0; bit < 8; ++bit) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        int at = chunk + 8 + length;
        copy[at] = (byte) (crc >>> 24);
        copy[at + 1] = (byte) (crc >>> 16);
        copy[at + 2] = (byte) (crc >>> 8);
        copy[at + 3] = (byte) crc;
        return copy;
    }
}

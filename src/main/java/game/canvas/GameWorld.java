package game.canvas;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

public final class GameWorld {
    public static int level = -1;
    public static boolean restartRequested;
    public static int lives = 3;
    public static int[] waypoints;
    public static int bgNumber;
    public static long zeroTime;
    public static long stamp;
    public static long nextDropTime = -10000L;
    public static long nextFlashTime = -10000L;
    public static DrawNode drawList;
    public static int animCount;
    public static int nextMode;

    public int worldState;
    public boolean inMenu;
    public long worldScore;
    public int progressPct;
    public StringBuffer[] labels = new StringBuffer[5];
    public int[] labelX = new int[5];
    public int[] labelY = new int[5];
    public String bannerText;
    public int bannerX;
    public int bannerY;
    public int bannerW;
    public StringBuffer statusMsg = new StringBuffer();
    public int statusX;
    public int statusY;
    public int roundCounter;
    public int[][][] bubbles = new int[4][20][5];
    public int[] bubbleType = {-1, -1, -1, -1};
    public int bubbleCount;
    public int[] bubblePos;
    public long[] bubbleTimes;
    public int[] bubbleIds;
    public int trailColor;
    public int camX;
    public int camY;
    public int angle;
    public int ammo;

    public static void reset() {
        level = -1;
        lives = 3;
        GameCanvas.score = 0;
    }

    public static void stopGame() {
        GameMIDlet.saveSettings();
        GameCanvas.midlet.notifyDestroyed();
    }

    public static long fromFixed(long v, int bits) {
        return v >> bits;
    }

    public static int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            if ((root + bit) * (root + bit) <= n) {
                root += bit;
            }
        }
        return root;
    }

    // a + (b - a)(t - t0)/(t1 - t0), held at a before t0 and at b after t1
    public static int interpolate(int a, int b, long t0, long t1, long t) {
        if (t <= t0) {
            return a;
        }
        if (t >= t1) {
            return b;
        }
        return (int) (a + (b - a) * (t - t0) / (t1 - t0));
    }

    public void update() {
    }

    public void pause() {
    }

    public void nextRound() {
    }
}

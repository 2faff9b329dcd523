package game.canvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.GameMIDlet;

public final class GameCanvas extends Canvas {
    public static final int[] cheatCode = new int[]{8, 7, 8, 7, 8, 4, 8, 6, 7};
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    public static long score;
    public static int state;
    public static int nextState;
    public static int selectedIndex;
    public static int subState;
    public static int reserved;
    public static DialogBox dialog;
    public static GameMIDlet midlet;
    public static GameWorld world;
    public static boolean running;
    public long lastTime;
    public static Image wayImage;
    public static Image menuBkg;
    public Image arrowsImage;
    public SpriteSet coinSprites;
    public static Image splashImage;
    public static Image backBuffer;
    public static Image okCancelImage;
    public static Image blueBubbleImage;
    public static Image headImage;
    public static Image arrowImage;
    public static boolean timedMode;
    public static boolean blinkOn;
    public volatile boolean loading = false;
    public static long pressTime = -1L;
    public static boolean needsRedraw;
    public static String[] menuItems;
    public static String title;
    public static String dialogText;
    public static String splashText;
    public static String hintText;
    public static String statusText;
    public long phaseStart;
    public long lastPaintTime;
    public long frameDelta;
    public static Image multiColorImage;
    public static Image[] bubbleImages;
    public static int colorCount = GameMIDlet.palettes.length;
    public static SpriteSet explosionSprites;
    public static SpriteSet itemSprites;
    public static SpriteSet bombSprites;
    public static SpriteSet penguinSprites;
    public int frameCount;
    public int wobble;
    public int wobbleDir;
    public int accumTime;
    public int lastLoadedX;
    public int lastLoadedY;
    public StringBuffer scoreBuffer;
    public int boxX;
    public int horizonY;
    public int boxWidth;
    public int boxHeight;
    public int originX;
    public int logoY;
    public int slideX;
    public int growW;
    public int growH;
    public int shiftX;
    public long slideStep;
    public Image zedImage;
    public Image logoImage;
    public static int target;
    public static int progress;
    public static int phase;
    public static int hutY;
    public static int penguinPosA;
    public static int penguinPosB;
    public static int penguinPosC;
    public static boolean penguinsLoop;
    public static long phaseStartTime;
    public int cheatIndex;
    public static boolean cheatUnlocked = false;
    public static boolean paused = false;
    public int[] trailLeft;
    public int[] trailMid;
    public int[] trailRight;
    public int scrollY;
    public int scrollMax;
    public int bgIdx;
    public static int animTime = 0;
    public int shakeX = 0;
    public int shakeY = 0;
    public static String typedName;
    public ScoreEntry[] entries;
    public static int mode;
    public int extraCount;
    public int entryCount;

    static {
        int[] key = {0, 0, 0, 0};
    }

    public static final class ScoreEntry {
        public int rank;
        public String tag;
        public String playerName;
        public long score;
    }

    public GameCanvas(GameMIDlet midlet) {
        this.frameCount = 0;
        this.wobble = 0;
        this.wobbleDir = -1;
        this.scoreBuffer = new StringBuffer();

        this.trailLeft = new int[220];
        this.trailMid = new int[220];
        this.trailRight = new int[220];
        this.bgIdx = 1;
        super.setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        applyState();
    }

    public final void hideNotify() {
        if (world != null && !this.loading) {
            world.pause();
        }

    }

    public final void showNotify() {
    }

    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    private static void drawSpritesOnBoard(Graphics graphics, boolean animate) {
        DrawNode node;
        for (node = GameWorld.drawList; node != null; node = node.next) {
            node.draw(graphics, animate);
        }

    }

    private void buildTrails() {
        this.trailLeft[0] = Math.abs(GameMIDlet.random.nextInt() % 176);
        this.trailMid[0] = this.trailLeft[0];
        this.trailRight[0] = this.trailLeft[0];
        int midStart = Math.abs(GameMIDlet.random.nextInt() % 218) + 2;
        int rightStart = Math.abs(GameMIDlet.random.nextInt() % 218) + 2;
        int midEnd = midStart + (Math.abs(GameMIDlet.random.nextInt() % 220) >> 1) + 1;
        int rightEnd = rightStart + (Math.abs(GameMIDlet.random.nextInt() % 220) >> 1) + 1;

        int row;
        for (row = 1; row < 220; ++row) {
            this.trailLeft[row] = this.trailLeft[row - 1] + GameMIDlet.random.nextInt() % 2;
            this.trailMid[row] = -1;
            this.trailRight[row] = -1;
        }

        this.trailMid[midStart] = this.trailLeft[midStart];

        for (row = midStart + 1; row < 220; ++row) {
            this.trailMid[row] = this.trailMid[row - 1] + GameMIDlet.random.nextInt() % 2;
        }

        this.trailRight[rightStart] = this.trailLeft[rightStart];

        for (row = rightStart + 1; row < 220; ++row) {
            this.trailRight[row] = this.trailRight[row - 1] + GameMIDlet.random.nextInt() % 2;
        }

        for (row = midEnd; row < 220; ++row) {
            this.trailMid[row] = -1;
        }

        for (row = rightEnd; row < 220; ++row) {
            this.trailRight[row] = -1;
        }

    }

    private void drawTrails(Graphics graphics, int color) {
        for (int row = 1; row < 220; ++row) {
            if (this.trailLeft[row] >= 2 && this.trailLeft[row] < 174) {
                graphics.setColor(color);
                graphics.drawLine(this.trailLeft[row] - 2, row, this.trailLeft[row] - 2, row);
                graphics.drawLine(this.trailLeft[row] + 2, row, this.trailLeft[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.trailLeft[row] - 1, row, this.trailLeft[row] - 1, row);
                graphics.drawLine(this.trailLeft[row] + 1, row, this.trailLeft[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.trailLeft[row], row, this.trailLeft[row], row);
            }

            if (this.trailMid[row] >= 2 && this.trailMid[row] < 174) {
                graphics.setColor(color);
                graphics.drawLine(this.trailMid[row] - 2, row, this.trailMid[row] - 2, row);
                graphics.drawLine(this.trailMid[row] + 2, row, this.trailMid[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.trailMid[row] - 1, row, this.trailMid[row] - 1, row);
                graphics.drawLine(this.trailMid[row] + 1, row, this.trailMid[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.trailMid[row], row, this.trailMid[row], row);
            }

            if (this.trailRight[row] >= 2 && this.trailRight[row] < 174) {
                graphics.setColor(color);
                graphics.drawLine(this.trailRight[row] - 2, row, this.trailRight[row] - 2, row);
                graphics.drawLine(this.trailRight[row] + 2, row, this.trailRight[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.trailRight[row] - 1, row, this.trailRight[row] - 1, row);
                graphics.drawLine(this.trailRight[row] + 1, row, this.trailRight[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.trailRight[row], row, this.trailRight[row], row);
            }
        }

    }

    private void checkCheat(int digit) {
        if (!cheatUnlocked && subState == 0) {
            if (cheatCode[this.cheatIndex] == digit) {
                ++this.cheatIndex;
                if (this.cheatIndex == cheatCode.length) {
                    cheatUnlocked = true;
                    return;
                }
            } else {
                this.cheatIndex = 0;
            }

        }
    }

    private static void drawSparks(Graphics graphics) {
        for (int slot = 0; slot < world.sparks.length; ++slot) {
            if (world.sparkType[slot] != -1) {
                int[][] parts = world.sparks[slot];

                for (int index = 0; index < parts.length; ++index) {
                    int[] part = parts[index];
                    int life;
                    if ((life = part[4]) > 0) {
                        int x = (int) GameWorld.fromFixed(part[0], 10);
                        int y = (int) GameWorld.fromFixed(part[1], 10);
                        if (x > 0 && x < 175 && y > 0 && y < 219) {
                            switch (world.sparkType[slot]) {
                                case 0:
                                    if (index > 10) {
                                        return;
                                    }
                                    int fromX = x;
                                    int fromY = y;
                                    int dx = part[2];
                                    int dy = part[3];
                                    int length = GameWorld.sqrt(dx * dx + dy * dy);
                                    int step = 0;
                                    int color = 24831;
                                    // lightning bolt of three jittered segments along the shot direction
                                    if (length != 0) {
                                        for (int segment = 0; segment < 3; ++segment) {
                                            if (step != 30) {
                                                step = Math.abs(GameMIDlet.random.nextInt() % (30 - step));
                                            }

                                            color += 12288;
                                            graphics.setColor(color);
                                            int jitterX;
                                            do {
                                            } while ((jitterX = GameMIDlet.random.nextInt() % 10) == 0);

                                            int jitterY;
                                            do {
                                            } while ((jitterY = GameMIDlet.random.nextInt() % 10) == 0);

                                            int toX = fromX + step * dx / length + jitterX;
                                            int toY = fromY + step * dy / length + jitterY;
                                            graphics.drawLine(fromX, fromY, toX, toY);
                                            fromX = toX;
                                            fromY = toY;
                                        }
                                    }
                                    break;
                                default:
                                    graphics.setColor(GameWorld.interpolate(16776960, 16711680, 0L, 500L, 500 - life));
                                    graphics.drawLine(x, y, x + (int) GameWorld.fromFixed(part[2], 10), y + (int) GameWorld.fromFixed(part[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }

    }

    private static byte[] loadBytes(String name) {
        byte[] data = null;

        for (int attempt = 0; attempt < 10; ++attempt) {
            try {
                data = ResourceLoader.instance().readBytes(name);
                break;
            } catch (OutOfMemoryError | IllegalArgumentException e) {
                gcAndPause();
            }
        }

        ++progress;
        return data;
    }

    private static Image loadImage(String name) {
        Image image = null;

        for (int attempt = 0; attempt < 10; ++attempt) {
            try {
                image = ResourceLoader.instance().readImage(name);
                break;
            } catch (OutOfMemoryError | IllegalArgumentException e) {
                gcAndPause();
            }
        }

        ++progress;
        return image;
    }

    private static void gcAndPause() {
        System.gc();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void releaseResources() {
        switch (state) {
            case 0:
                this.zedImage = null;
                this.logoImage = null;
                break;
            case 1:
                menuBkg = null;
                this.arrowsImage = null;
                title = null;
                menuItems = null;
                dialogText = null;
                break;
            case 2:
                this.coinSprites = null;
                headImage = null;
                penguinSprites = null;
                arrowImage = null;
                explosionSprites = null;
                bombSprites = null;
                bubbleImages = null;
                wayImage = null;
                multiColorImage = null;
                backBuffer = null;
                world = null;
                break;
            case 3:
                splashImage = null;
        }

        gcAndPause();
    }

    private void drawItemsHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        drawPanel(graphics, null, 3, 37, 169, 140, false, true, true);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(14075034);
        graphics.fillRect(152, 57, 5, 100);
        graphics.setColor(0);

        int thumbHeight;
        if ((thumbHeight = 100 - this.scrollMax) <= 0) {
            thumbHeight = 1;
        }

        graphics.fillRect(153, 57 + 100 * this.scrollY / (this.scrollMax + 10), 3, thumbHeight);

        graphics.setColor(this.scrollY <= 0 ? 0 : 14075034);
        graphics.fillRect(151, 52, 7, 1);
        graphics.fillRect(152, 51, 5, 1);
        graphics.fillRect(153, 50, 3, 1);
        graphics.fillRect(154, 49, 1, 1);

        graphics.setColor(this.scrollY >= this.scrollMax ? 0 : 14075034);
        graphics.fillRect(151, 162, 7, 1);
        graphics.fillRect(152, 163, 5, 1);
        graphics.fillRect(153, 164, 3, 1);
        graphics.fillRect(154, 165, 1, 1);

        graphics.setClip(12, 42, 151, 130);
        StringBuffer line = new StringBuffer();
        int entry = 0;
        String text = GameMIDlet.texts[35];
        int y = 42 - this.scrollY;

        for (int i = 0; i < text.length() && y < 173; ++i) {
            char c;
            if ((c = text.charAt(i)) != '~' && i != text.length() - 1) {
                line.append(c);
            } else {
                if (!line.toString().equals("")) {
                    if (y + 42 > 42) {
                        int item = -1;
                        switch (entry) {
                            case 1:
                                item = 1;
                                break;
                            case 2:
                                item = 2;
                                break;
                            case 3:
                                item = 0;
                                break;
                            case 4:
                                item = 4;
                                break;
                            case 5:
                                item = 3;
                                break;
                            case 6:
                                item = 7;
                                break;
                            case 7:
                                item = 8;
                        }

                        if (item >= 0) {
                            graphics.drawImage(blueBubbleImage, 20, y + 31, 3);
                            itemSprites.draw(graphics, item, System.currentTimeMillis(), 20, y + 31, (byte) 0, true);
                        }

                        GameMIDlet.font.drawText(graphics, line.toString(), 44, y + 3, 98, 78, 6);
                    }

                    ++entry;
                    y += 84;
                }

                line.delete(0, line.length());
            }
        }

        graphics.setClip(0, 0, 176, 220);
        drawCloseButton(graphics, 173, 200);
        if (title != null) {
            drawPanel(graphics, title, 20, 5, 136, 32, true, true, false);
        }

    }

    private void drawScoreList(Graphics graphics) {
        drawPanel(graphics, null, 10, 37, 155, 140, false, true, true);
        graphics.setClip(12, 42, 151, 130);
        int y = 42 - this.scrollY;
        int previousRank = 0;

        for (int i = 0; i < this.entryCount && y < 173; y += 42) {
            int rank;
            if ((rank = this.entries[i].rank) > previousRank + 1) {
                GameMIDlet.font.drawText(graphics, ". . .", 10, y + 3, 155, 36, 3);
                y += 42;
            }

            if (y + 42 > 42) {
                String tag = this.entries[i].tag;
                String playerName = this.entries[i].playerName;
                long entryScore = this.entries[i].score;
                StringBuffer left = (new StringBuffer("")).append(rank).append(".").append("\n").append(tag);
                StringBuffer right = (new StringBuffer("")).append(playerName).append("\n").append(entryScore);
                if (GameMIDlet.playerName.toString().equals(playerName)) {
                    graphics.setColor(10040217);
                    graphics.fillRect(14, y + 2, 57, 38);
                    graphics.fillRect(63, y + 2, 98, 38);
                }

                graphics.setColor(16777215);
                graphics.drawRect(14, y + 2, 53, 38);
                GameMIDlet.font.drawText(graphics, left.toString(), 20, y + 5, 47, 36, 6);
                graphics.drawRect(67, y + 2, 94, 38);
                GameMIDlet.font.drawText(graphics, right.toString(), 67, y + 5, 88, 36, 10);
                graphics.setColor(0);
                graphics.drawRect(15, y + 3, 51, 36);
                graphics.drawRect(68, y + 3, 92, 36);
            }

            ++i;
            previousRank = rank;
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16776960);
        graphics.fillRect(84, 179, 7, 1);
        graphics.fillRect(85, 180, 5, 1);
        graphics.fillRect(86, 181, 3, 1);
        graphics.fillRect(87, 182, 1, 1);
        graphics.fillRect(84, 35, 7, 1);
        graphics.fillRect(85, 34, 5, 1);
        graphics.fillRect(86, 33, 3, 1);
        graphics.fillRect(87, 32, 1, 1);
        drawCloseButton(graphics, 173, 200);
    }

    private void setBackground(int background) {
        if (this.bgIdx != background) {
            this.bgIdx = background;
            String name;
            switch (background) {
                case 1:
                    name = "menuBkg.png";
                    break;
                default:
                    name = "5.png";
            }

            menuBkg = loadImage(name);
        }

    }

    public final void setupMenu() {
        animTime = 0;
        title = null;
        menuItems = null;
        needsRedraw = true;
        selectedIndex = 0;
        switch (subState) {
            case 0:
                this.setBackground(1);
                this.cheatIndex = 0;
                Vector items = new Vector();
                items.insertElementAt(GameMIDlet.texts[19], items.size());
                if (NetworkRequest.premium) {
                    items.insertElementAt(GameMIDlet.texts[23], items.size());
                }

                items.insertElementAt(GameMIDlet.texts[25], items.size());
                items.insertElementAt(GameMIDlet.texts[29], items.size());
                items.insertElementAt(GameMIDlet.texts[2], items.size());
                menuItems = new String[items.size()];

                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = (String) items.elementAt(i);
                }
                break;
            case 1:
                this.setBackground(1);
                if (GameWorld.level > -1) {
                    menuItems = new String[]{GameMIDlet.texts[0], GameMIDlet.texts[20]};
                } else {
                    if (GameWorld.level < 0) {
                        GameWorld.restartRequested = true;
                    }

                    nextState = 2;
                }
                break;
            case 2:
                this.setBackground(1);
                break;
            case 4:
                this.setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[69], GameMIDlet.texts[70]};
                break;
            case 5:
                this.setBackground(1);
                this.runRequest(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                if (subState != 0) {
                    mode = 1;

                    try {
                        this.runSave(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                        subState = 15;
                    } catch (Exception e) {
                        subState = 0;
                    }
                }

                GameWorld.reset();
                GameWorld.restartRequested = true;
                if (subState != 15) {
                    subState = 0;
                }

                this.setupMenu();
                break;
            case 8:
                this.setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[26], GameMIDlet.texts[27], GameMIDlet.texts[28]};
                break;
            case 9:
                this.setBackground(2);
                title = GameMIDlet.texts[25];
                DialogBox.showText(GameMIDlet.texts[33], GameMIDlet.font, 6967606, 0, 155, 140, false, true, false);
                subState = 8;
                this.setupMenu();
                break;
            case 10:
                this.setBackground(2);
                title = GameMIDlet.texts[25];
                DialogBox.showText(GameMIDlet.texts[34], GameMIDlet.font, 6967606, 0, 155, 140, false, true, false);
                subState = 8;
                this.setupMenu();
                break;
            case 11:
                this.setBackground(2);
                title = GameMIDlet.texts[25];
                this.scrollY = 0;
                this.scrollMax = 588;
                break;
            case 12:
                this.setBackground(2);
                title = GameMIDlet.texts[29];
                dialogText = GameMIDlet.replace(GameMIDlet.texts[36], "~", midlet.version);
                DialogBox.showText(dialogText, GameMIDlet.font, 6967606, 0, 166, 110, false, true, false);
                dialogText = null;
                subState = 0;
                this.setupMenu();
                break;
            case 13:
                this.setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[0], GameMIDlet.texts[25], GameMIDlet.texts[2]};
                break;
            case 15:
                this.setBackground(2);
                this.runRequest(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                if (subState == 0) {
                    break;
                }

                mode = 1;

                try {
                    this.runLoad(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                    if (this.entries != null) {
                        this.scrollMax = 42 * (this.entries.length + this.extraCount - 3);
                        if (this.scrollMax < 0) {
                            this.scrollMax = 0;
                        }

                        this.scrollY = 0;
                    }

                    title = subState == 0 ? null : GameMIDlet.texts[23];
                } catch (Exception e) {
                    subState = 0;
                    this.setupMenu();
                }
                break;
            case 16:
                this.setBackground(2);
                this.runRequest(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                if (subState != 0) {
                    try {
                        mode = 2;
                        this.runLoad(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                        if (this.entries != null) {
                            this.scrollMax = 42 * (this.entries.length + this.extraCount - 3);
                            if (this.scrollMax < 0) {
                                this.scrollMax = 0;
                            }

                            this.scrollY = 0;
                        }

                        title = subState == 0 ? null : GameMIDlet.texts[23];
                    } catch (Exception e) {
                        subState = 0;
                        this.setupMenu();
                    }
                }
                break;
            default:
                break;
        }

    }

    private void initIntro() {
        this.zedImage = loadImage("zed.png");
        this.logoImage = loadImage("logo.png");
        this.boxX = -19;
        this.horizonY = 50;
        if (this.horizonY < this.zedImage.getHeight()) {
            this.horizonY = this.zedImage.getHeight() + 4;
        }

        this.boxWidth = 181;
        this.boxHeight = 136;
        this.slideX = this.boxWidth << 10;
        this.slideStep = this.slideX / 50;
        this.originX = (175 - this.logoImage.getWidth()) / 2;
        if (this.originX < 0) {
            this.originX = 0;
        }

        this.logoY = this.horizonY + (this.boxHeight - this.logoImage.getHeight()) / 2;
        this.phaseStart = System.currentTimeMillis();
    }

    public static void loadSprites() {
        blueBubbleImage = loadImage("blueBubble.png");
        okCancelImage = loadImage("okCancel.png");
        itemSprites = new SpriteSet(loadBytes("items.aej"), null, true, 1300);
    }

    public static final void finishLoading() {
        keyInput.clear();
        progress = target;

        hintText = GameMIDlet.texts[38];
        // wait until the loading screen is dismissed, blinking the hint meanwhile
        while (GameMIDlet.canvas.loading) {
            if (pressTime == -1L) {
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    blinkOn = true;
                } else {
                    blinkOn = false;
                }
            }
        }

        GameWorld.roundStart = GameWorld.clock;
        GameWorld.lightningUntil = -10000L;
        GameWorld.shakeUntil = -10000L;
        if (world != null && world.coinTimes != null) {
            for (int i = 0; i < world.coinCount; ++i) {
                world.coinTimes[i] = -10000L;
            }
        }

        hintText = null;
        splashImage = null;

        if (world != null) {
            world.nextRound();
        }
    }

    public static String formatMessage(int index, int number, String text) {
        StringBuffer result = new StringBuffer();

        String part;
        for (part = GameMIDlet.texts[index]; part.equals(""); part = GameMIDlet.texts[index]) {
            ++index;
        }

        while (true) {
            char first;
            if ((first = part.charAt(0)) == '%') {
                return result.toString();
            }

            if (first == '$') {
                switch (part.charAt(1) - 48) {
                    case 0:
                        result.append(" ").append(number).append(" ");
                        break;
                    case 1:
                        result.append(" ").append(text).append(" ");
                }
            } else {
                result.append(part);
            }

            do {
                ++index;
            } while ((part = GameMIDlet.texts[index]).equals(""));
        }
    }

    public final void startLoading(int steps, boolean timed) {
        keyInput.clear();
        splashImage = null;
        blinkOn = true;
        timedMode = timed;
        target = steps;
        progress = 0;
        this.loading = true;
        pressTime = -1L;
        if (GameMIDlet.texts != null) {
            hintText = GameMIDlet.texts[37];
        }

        new Thread() {
            public final void run() {
                while (GameCanvas.this.loading) {
                    if (GameCanvas.timedMode) {
                        if (GameCanvas.pressTime != -1L && GameCanvas.pressTime + 1500L < System.currentTimeMillis()) {
                            GameCanvas.this.loading = false;
                            GameCanvas.keyInput.clear();
                        } else {
                            GameCanvas.this.processInput();
                        }

                        if (GameCanvas.this.loading && GameMIDlet.canvas != null) {
                            GameMIDlet.canvas.redraw();
                        }
                    } else if (GameCanvas.progress >= GameCanvas.target) {
                        GameCanvas.this.loading = false;
                    }

                    try {
                        Thread.yield();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    public final void enterState() {
        switch (state) {
            case 0:
                this.initIntro();
                break;
            case 1:
                this.startLoading(3, false);
                menuBkg = loadImage("menuBkg.png");
                this.arrowsImage = loadImage("arrows.png");
                finishLoading();
                this.setupMenu();
                break;
            case 2:
                this.startLoading(15, false);
                this.coinSprites = new SpriteSet(loadBytes("coin.aej"), null, true, 1300);
                explosionSprites = new SpriteSet(loadBytes("explosions.aej"), null, true, 1300);
                bombSprites = new SpriteSet(loadBytes("bombs.aej"), null, true, 1300);
                headImage = loadImage("head.png");
                arrowImage = loadImage("arrow.png");
                penguinSprites = new SpriteSet(loadBytes("pingu.aej"), null, true, 1300);
                byte[] bubblePng = loadBytes("blueBubble.png");
                wayImage = loadImage("way.png");
                multiColorImage = loadImage("multiColor.png");
                bubbleImages = new Image[colorCount];
                bubbleImages[0] = blueBubbleImage;
                short[] basePalette = GameMIDlet.palettes[0];
                short[][] replacements = new short[(basePalette.length / 3)][4];

                // build the other bubble colours by recolouring the blue bubble's palette
                for (int color = 1; color < colorCount; ++color) {
                    int component = 0;

                    int entry;
                    for (entry = 0; component < basePalette.length; ++entry) {
                        replacements[entry][0] = GameMIDlet.findPaletteIndex(bubblePng, new short[]{GameMIDlet.palettes[0][component], GameMIDlet.palettes[0][component + 1], GameMIDlet.palettes[0][component + 2]});
                        replacements[entry][1] = GameMIDlet.palettes[color][component];
                        replacements[entry][2] = GameMIDlet.palettes[color][component + 1];
                        replacements[entry][3] = GameMIDlet.palettes[color][component + 2];
                        component += 3;
                    }

                    byte[] recolored;
                    if ((recolored = GameMIDlet.recolorImage(bubblePng, replacements)) != null) {
                        bubbleImages[color] = Image.createImage(recolored, 0, recolored.length);
                    }
                }

                backBuffer = Image.createImage(176, 220);
                finishLoading();
                world = new GameWorld();
                break;
            case 3:
                this.phaseStart = System.currentTimeMillis() + 5000L;
                splashImage = null;
        }

    }

    public static final void drawBackground(Graphics graphics) {
        splashImage = loadImage(new StringBuffer("").append(GameWorld.bgNumber + 1).append(".png").toString());
        graphics.drawImage(splashImage, 0, 0, 20);
        splashImage = null;
    }

    private void drawLives(Graphics graphics) {
        this.scoreBuffer.delete(0, this.scoreBuffer.length());
        this.scoreBuffer.append("x");
        this.scoreBuffer.append(GameWorld.lives);
        GameMIDlet.font.drawString(graphics, this.scoreBuffer.toString(), 36, 7, 20);
    }

    private void drawCoins(Graphics graphics) {
        for (int i = 0; i < world.coinCount; ++i) {
            if (world.coinTimes[i] >= GameWorld.clock && (world.coinTimes[i] - 5000L >= GameWorld.clock || (System.currentTimeMillis() / 500L & 1L) == 1L)) {
                int offset = i << 1;
                int x = world.coinPos[offset];
                int y = world.coinPos[offset + 1];
                this.coinSprites.drawPlain(graphics, 0, GameWorld.clock, x, y, true);
            }
        }

    }

    public static final void setPhase(int newPhase) {
        phase = newPhase;
        phaseStartTime = System.currentTimeMillis();
    }

    public static final void resetRound() {
        if (GameWorld.waypoints != null) {
            hutY = GameWorld.waypoints[GameWorld.waypoints.length - 1] << 10;
            penguinPosA = hutY + 10;
            penguinPosB = penguinPosA;
            penguinPosC = penguinPosA;
        }

        penguinsLoop = true;
        setPhase(0);
        GameWorld.lightningUntil = -10000L;
        GameWorld.shakeUntil = -10000L;
        if (world != null) {
            if (world.coinTimes != null) {
                for (int i = 0; i < world.coinCount; ++i) {
                    world.coinTimes[i] = -10000L;
                }
            }

            world.roundCounter = 0;
        }

    }

    private void drawPenguins(Graphics graphics) {
        int x = GameWorld.waypoints[GameWorld.waypoints.length - 2];
        switch (phase) {
            case 2: {
                penguinPosA = (int) (penguinPosA + 280L * this.frameDelta);
                penguinPosB = (int) (penguinPosB + 300L * this.frameDelta);
                penguinPosC = (int) (penguinPosC + 260L * this.frameDelta);
                int gone = 0;
                int y;
                if ((y = (int) GameWorld.fromFixed(penguinPosA, 10)) > 219) {
                    ++gone;
                } else {
                    penguinSprites.drawFrame(graphics, 13, x - 12, y, (byte) 0);
                }

                if ((y = (int) GameWorld.fromFixed(penguinPosB, 10)) > 219) {
                    ++gone;
                } else {
                    penguinSprites.drawFrame(graphics, 14, x - 5, y, (byte) 0);
                }

                if ((y = (int) GameWorld.fromFixed(penguinPosC, 10)) > 219) {
                    ++gone;
                } else {
                    penguinSprites.drawFrame(graphics, 15, x + 5, y, (byte) 0);
                }

                if (gone >= 3) {
                    penguinsLoop = true;
                    setPhase(3);
                }
                break;
            }
            case 3:
                hutY = (int) (hutY + 200L * this.frameDelta);
                break;
            default:
                break;
        }

        int y = (int) GameWorld.fromFixed(hutY, 10);
        if (penguinSprites.draw(graphics, phase, System.currentTimeMillis() - phaseStartTime, x, y, (byte) 0, penguinsLoop) == -1) {
            switch (phase) {
                case 0:
                    return;
                case 1:
                    penguinsLoop = true;
                    setPhase(0);
                    break;
                default:
                    break;
            }
        }

    }

    private static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if (world.bannerY > 0) {
            GameMIDlet.menuFont.drawText(graphics, world.bannerText, world.bannerX, world.bannerY, world.bannerW, 220, 17);
        }

        for (int i = 0; i < 5; ++i) {
            int x = world.labelX[i];
            int y;
            if ((y = world.labelY[i]) > 0 && (y > 55 || (220 / y & 1) == 1)) {
                GameMIDlet.menuFont.drawString(graphics, world.labels[i].toString(), x, y, 33);
            }
        }

        if (world.statusY > 0) {
            GameMIDlet.menuFont.drawString(graphics, world.statusMsg.toString(), world.statusX, world.statusY, 33);
        }

    }

    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backBuffer, 0, 0, 20);
        this.scoreBuffer.delete(0, this.scoreBuffer.length());
        int divisor = 100000;
        if (score == 0L) {
            this.scoreBuffer.append("000000");
        } else {
            while (score / divisor == 0L) {
                divisor /= 10;
                this.scoreBuffer.append("0");
            }

            this.scoreBuffer.append(score);
        }

        GameMIDlet.menuFont.drawString(graphics, this.scoreBuffer.toString(), 116, 7, 20);
        DrawNode.drawIcon(graphics, 88, 14, world.nextColour);
        graphics.drawImage(arrowImage, 88, 14, 10);
        this.drawLives(graphics);
        graphics.setClip(0, 0, 176, 220);
    }

    private void updateIntro() {
        if (this.horizonY + 5 - (this.growH >> 10) > 0) {
            if (this.slideX > 0) {
                this.slideX = (int) (this.slideX - this.slideStep);
                if (this.slideX < 0) {
                    this.slideX = 0;
                }
            } else if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                if (this.boxWidth + this.boxX + (this.growW >> 10) < 186) {
                    this.growW = (int) (this.growW + (this.slideStep >> 1));
                } else {
                    this.growH = (int) (this.growH + (this.slideStep >> 1));
                }
            }
        } else {
            this.shiftX = (int) (this.shiftX + (this.slideStep << 1));
            if (this.originX - (this.slideX >> 10) + (this.shiftX >> 10) > 176) {
                nextState = 1;
                subState = 0;
            }
        }

    }

    public static void drawOkButton(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 17, 17);
        graphics.drawImage(okCancelImage, x, y, 20);
    }

    public static void drawCancelButton(Graphics graphics, int x, int y) {
        graphics.setClip(x - 17, y, 17, 17);
        graphics.drawImage(okCancelImage, x - 17 - 17 + 1, y, 20);
    }

    public static void drawCloseButton(Graphics graphics, int x, int y) {
        graphics.setClip(x - 17, y, 17, 17);
        graphics.drawImage(okCancelImage, x - 17 - 34, y, 20);
    }

    private void drawArrows(Graphics graphics) {
        boolean pulse = (System.currentTimeMillis() / 350L & 1L) == 1L;
        int x = 14;
        if (pulse) {
            x -= 3;
        }

        graphics.setClip(x, 191, 6, 9);
        graphics.drawImage(this.arrowsImage, x, 191, 20);
        x = 154;
        if (pulse) {
            x += 3;
        }

        graphics.setClip(x, 191, 6, 9);
        graphics.drawImage(this.arrowsImage, x - 6, 191, 20);
    }

    public static final void drawPanel(Graphics graphics, String text, int x, int y, int width, int height, boolean scroll, boolean plain, boolean withBackground) {
        graphics.setClip(x, y, width, height);
        if (!plain) {
            graphics.setColor(0);
            graphics.drawLine(x, y, x + width, y);
            graphics.setColor(16777215);
            graphics.drawLine(x, y + 1, x + width, y + 1);
            graphics.setColor(26265);
            graphics.fillRect(x, y + 2, width, height - 4);
            graphics.setColor(16777215);
            graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
            graphics.setColor(0);
            graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        } else if (withBackground) {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(menuBkg, 0, 0, 20);
            graphics.setClip(x, y, width, height);
        }

        if (text != null) {
            short[][] size;
            short textWidth;
            if (scroll) {
                ++x;
                x += 4;
                width -= 10;
                // text wider than the panel scrolls as a marquee
                if ((textWidth = (size = GameMIDlet.menuFont.measure(text.toCharArray(), Integer.MAX_VALUE))[0][2]) > width - 4) {
                    y += 3 + (GameMIDlet.menuFont.lineHeight >> 1);
                    int period = textWidth + GameMIDlet.menuFont.measure(" - ".toCharArray(), 176)[0][2];
                    graphics.setClip(x, y, width, height);
                    int offset = (int) GameWorld.fromFixed(animTime, 10);
                    if (offset < 80) {
                        offset = 0;
                    } else {
                        offset -= 80;
                    }

                    x -= offset % period;
                    GameMIDlet.menuFont.drawString(graphics, text, x, y, 20);
                    GameMIDlet.menuFont.drawString(graphics, (new StringBuffer()).append(" - ").append(text).toString(), x + size[0][2], y, 20);
                    graphics.setClip(0, 0, 176, 220);
                    return;
                }
            }

            graphics.setClip(0, 0, 176, 220);
            GameMIDlet.menuFont.drawText(graphics, text, x + 2, y + 2, width - 4, height - 4, 3);
        }

    }

    private void drawGameMenu(Graphics graphics) {
        if (needsRedraw) {
            this.drawGame(graphics);
            graphics.setClip(0, 0, 176, 220);

            // darken the frozen game picture with a dot grid
            for (int x = 0; x < 175; x += 2) {
                for (int y = 0; y < 219; y += 2) {
                    graphics.drawLine(x, y, x, y);
                }
            }

            needsRedraw = false;
        }

        switch (subState) {
            case 9:
            case 10:
                break;
            case 11:
                this.drawItemsHelp(graphics);
                break;
            default:
                graphics.setClip(0, 0, 176, 220);
                if (menuItems != null) {
                    int panelHeight = menuItems.length * 31 + 10;
                    drawPanel(graphics, null, 25, 45, 126, panelHeight, false, false, false);
                    graphics.setClip(25, 45, 126, panelHeight);
                    int y = 50;

                    for (int i = 0; i < menuItems.length; y += 31) {
                        GameMIDlet.menuFont.drawText(graphics, menuItems[i], 25, y, 126, 31, 3);
                        if (i == selectedIndex) {
                            graphics.setColor(14075034);
                            graphics.drawLine(30, y + 9, 146, y + 9);
                            graphics.drawLine(30, y + GameMIDlet.menuFont.lineHeight + 9, 146, y + GameMIDlet.menuFont.lineHeight + 9);
                        }

                        ++i;
                    }
                }

                drawOkButton(graphics, 2, 200);
                drawCloseButton(graphics, 173, 200);
        }

    }

    private void drawMenuScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(menuBkg, 0, 0, 20);
        graphics.setClip(0, 0, 176, 220);
        if (title != null) {
            drawPanel(graphics, title, 20, 5, 136, 32, true, true, false);
        }

        graphics.setClip(0, 0, 176, 220);
        if (menuItems != null && selectedIndex >= 0 && selectedIndex < menuItems.length) {
            drawPanel(graphics, null, 0, 179, 176, 32, true, false, false);
            drawPanel(graphics, menuItems[selectedIndex], 20, 179, 136, 32, true, true, false);
            this.drawArrows(graphics);
        }

        switch (subState) {
            case 0:
                drawOkButton(graphics, 2, 200);
                break;
            case 15:
            case 16:
                drawCloseButton(graphics, 173, 200);
                break;
            default:
                drawOkButton(graphics, 2, 200);
                drawCloseButton(graphics, 173, 200);
                break;
        }

    }

    private void drawByState(Graphics graphics) {
        switch (subState) {
            case 2:
                this.drawMenuScreen(graphics);
                drawPanel(graphics, GameMIDlet.texts[21], 10, 52, 156, 117, false, false, false);
                break;
            case 9:
            case 10:
            case 12:
                break;
            case 11:
                this.drawItemsHelp(graphics);
                break;
            case 15:
            case 16:
                if (this.entries != null) {
                    this.drawScoreList(graphics);
                    if (title != null) {
                        drawPanel(graphics, title, 20, 5, 136, 32, true, true, false);
                    }
                } else {
                    this.drawMenuScreen(graphics);
                }
                break;
            case 17:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameMIDlet.font.drawText(graphics, GameMIDlet.texts[18], 0, 0, 176, 220, 3);
                GameMIDlet.font.drawString(graphics, GameMIDlet.texts[31], 2, 200, 20);
                GameMIDlet.font.drawString(graphics, GameMIDlet.texts[32], 174, 200, 24);
                break;
            default:
                this.drawMenuScreen(graphics);
                break;
        }

    }

    private static void drawGradientBar(Graphics graphics) {
        int barWidth = world.progressPct * 176 / 100;
        graphics.setClip(0, 0, 176, 220);

        for (int x = 0; x < barWidth; ++x) {
            graphics.setColor(16711680 + (0xff00 & GameWorld.interpolate(255, 0, 0L, 176L, x) << 8));
            graphics.drawLine(x, 0, x, 3);
        }

    }

    private void drawGame(Graphics graphics) {
        switch (world.worldState) {
            case 3:
                this.drawTopBar(graphics);
                this.drawCoins(graphics);
                this.drawPenguins(graphics);
                drawSpritesOnBoard(graphics, true);
                drawGradientBar(graphics);
                if (GameWorld.drawList == null) {
                    for (int i = 0; i < world.fireworks.length; ++i) {
                        int id;
                        if ((id = world.fireworks[i]) < GameWorld.animCount) {
                            int fraction = (id % 8 << 10) / 8;
                            int point = id / 8 << 1;
                            int x = GameWorld.interpolate(GameWorld.waypoints[point], GameWorld.waypoints[point + 2], 0L, 1024L, fraction);
                            int y = GameWorld.interpolate(GameWorld.waypoints[point + 1], GameWorld.waypoints[point + 3], 0L, 1024L, fraction);
                            explosionSprites.draw(graphics, 0, GameWorld.clock, x, y, (byte) 0, true);
                        }
                    }
                }

                drawHud(graphics);
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    GameMIDlet.menuFont.drawText(graphics, GameMIDlet.texts[11], 10, 50, 156, 62, 3);
                }
                break;
            case 4:
                this.drawTopBar(graphics);
                this.drawCoins(graphics);
                this.drawPenguins(graphics);
                drawSpritesOnBoard(graphics, false);
                if (GameWorld.lives <= 1) {
                    GameMIDlet.menuFont.drawText(graphics, GameMIDlet.texts[10], 10, 50, 156, 62, 3);
                }
                break;
            default:
                if (GameWorld.level < 0) {
                    break;
                }

                if (GameWorld.shakeUntil >= GameWorld.clock) {
                    this.shakeX = GameMIDlet.random.nextInt() % 3;
                    this.shakeY = GameMIDlet.random.nextInt() % 3;
                    graphics.translate(this.shakeX, this.shakeY);
                }

                this.drawTopBar(graphics);
                drawGradientBar(graphics);
                if (++this.frameCount >= 3) {
                    this.wobble += this.wobbleDir;
                    if (this.wobble >= 5) {
                        this.wobbleDir = -1;
                        --this.wobble;
                    } else if (this.wobble < 0) {
                        this.wobbleDir = 1;
                        this.wobble += 2;
                    }

                    this.frameCount = 0;
                }

                int direction = -this.wobbleDir;
                int frame = this.wobble;

                for (int i = 0; i < GameWorld.waypoints.length; i += 2) {
                    int x = GameWorld.waypoints[i] - 6;
                    int y = GameWorld.waypoints[i + 1] - 6;
                    graphics.clipRect(x, y, 12, 12);
                    if ((frame += direction) >= 5) {
                        direction = -1;
                        --frame;
                    } else if (frame < 0) {
                        direction = 1;
                        frame += 2;
                    }

                    graphics.drawImage(wayImage, x - 12 * frame, y, 20);
                    graphics.setClip(0, 0, 176, 220);
                }

                graphics.setClip(0, 0, 176, 220);
                this.drawCoins(graphics);
                this.drawPenguins(graphics);
                drawSpritesOnBoard(graphics, true);
                DrawNode.drawIcon(graphics, world.loadedX, world.loadedY, world.loadedColour);
                if (Math.abs(world.loadedX - this.lastLoadedX) > 15 || world.loadedY - this.lastLoadedY > 15) {
                    this.lastLoadedX = world.loadedX;
                    this.lastLoadedY = world.loadedY - 10;
                }

                drawSparks(graphics);
                if (GameWorld.lightningUntil >= GameWorld.clock) {
                    this.buildTrails();
                    this.drawTrails(graphics, world.trailColor);
                }

                drawHud(graphics);
                break;
        }

    }

    private void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-6697984);
        graphics.fillRect(0, 0, 176, 220);
        int zedY = 0;
        if (this.horizonY + 5 - (this.growH >> 10) < this.zedImage.getHeight()) {
            zedY = this.horizonY + 5 - (this.growH >> 10) - this.zedImage.getHeight();
        }

        graphics.drawImage(this.zedImage, this.originX - (this.slideX >> 10) + (this.shiftX >> 10), zedY, 20);
        graphics.setColor(-16777216);
        graphics.fillRoundRect(this.boxX - (this.slideX >> 10), this.horizonY + 5 - (this.growH >> 10), this.boxWidth + (this.growW >> 10), this.boxHeight + (this.growH >> 10 << 1), 19, 19);
        graphics.drawImage(this.logoImage, this.originX - (this.slideX >> 10) + (this.shiftX >> 10), this.logoY, 0);
    }

    private static void drawProgressBar(Graphics graphics) {
        if (progress >= target) {
            return;
        }
        int barWidth = 118 * progress / target;
        graphics.setColor(65280);
        graphics.fillRect(29, 208, barWidth, 2);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(28354);
        graphics.fillRect(0, 0, 176, 220);
        if (splashImage == null) {
            splashImage = loadImage("5.png");
        }

        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 219, 36);
        }

        if (splashText != null) {
            graphics.setClip(0, 0, 176, 220);
            GameMIDlet.menuFont.drawText(graphics, splashText, 20, 73, 136, 32, 3);
        }

        graphics.setClip(0, 0, 176, 220);
        drawProgressBar(graphics);
        if (statusText != null) {
            GameMIDlet.font.drawText(graphics, statusText, 20, 94, 136, 63, 3);
        }

        if (hintText != null && blinkOn && pressTime == -1L) {
            GameMIDlet.font.drawText(graphics, hintText, 25, 155, 126, 64, 3);
        }

        // closing curtain after a key press
        if (pressTime + 1500L >= System.currentTimeMillis()) {
            int curtain = GameWorld.interpolate(0, 53, pressTime, pressTime + 500L, System.currentTimeMillis());
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, curtain);
            graphics.fillRect(0, 219 - curtain, 176, curtain);
            graphics.setColor(16777215);
            graphics.drawLine(0, curtain, 176, curtain);
            graphics.drawLine(0, 219 - curtain, 176, 219 - curtain);
        }

    }

    private static void drawAllLevelsDone(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if (splashImage == null) {
            splashImage = loadImage("5.png");
        }

        graphics.drawImage(splashImage, 0, 219, 36);
        graphics.setClip(0, 0, 176, 220);
        GameMIDlet.font.drawText(graphics, GameMIDlet.texts[68], 13, 15, 150, 68, 3);
    }

    public final void paint(Graphics graphics) {
        if (this.shakeX != 0 || this.shakeY != 0) {
            graphics.translate(-this.shakeX, -this.shakeY);
            this.shakeX = 0;
            this.shakeY = 0;
        }

        if (this.loading) {
            this.drawLoading(graphics);
            return;
        }

        if (dialog != null) {
            dialog.draw(graphics);
            return;
        }

        this.frameDelta = System.currentTimeMillis() - this.lastPaintTime;
        this.lastPaintTime = System.currentTimeMillis();
        switch (state) {
            case 0:
                this.drawIntro(graphics);
                break;
            case 1:
                this.drawByState(graphics);
                break;
            case 2:
                if (!world.inMenu) {
                    this.drawGame(graphics);
                } else {
                    this.drawGameMenu(graphics);
                }
                break;
            case 3:
                drawAllLevelsDone(graphics);
        }

    }

    public final void processInput() {
        while (keyInput.hasChars) {
            char key = keyInput.nextChar();
            switch (keyInput.mode) {
                case 0:
                    if (this.loading) {
                        if (progress < target || pressTime + 1500L >= System.currentTimeMillis()) {
                            continue;
                        }

                        pressTime = System.currentTimeMillis();
                        blinkOn = false;
                    } else {
                        if (dialog != null) {
                            dialog.onKey(key);
                            continue;
                        }

                        switch (state) {
                            case 0:
                                nextState = 1;
                                subState = 0;
                                this.setupMenu();
                                break;
                            case 1:
                                if (subState == 0) {
                                    this.checkCheat(key - 48);
                                }

                                switch (key) {
                                    case '\u0000':
                                    case '\u0002':
                                    case '5':
                                        this.selectItem();
                                        break;
                                    case '\u0001':
                                        switch (subState) {
                                            case 11:
                                                subState = 8;
                                                this.setupMenu();
                                                break;
                                            default:
                                                if (subState != 0) {
                                                    subState = 0;
                                                    this.setupMenu();
                                                }
                                        }
                                        break;
                                    case '\u0003':
                                    case '4':
                                        if (menuItems != null && menuItems.length > 1) {
                                            animTime = 0;
                                            selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
                                        }
                                        break;
                                    case '\u0004':
                                    case '6':
                                        if (menuItems != null && menuItems.length > 1) {
                                            animTime = 0;
                                            selectedIndex = (selectedIndex + 1) % menuItems.length;
                                        }
                                        break;
                                    case '\u0005':
                                    case '2':
                                        if (subState != 15 && subState != 16 && subState != 11) {
                                            break;
                                        }

                                        this.scrollY -= 10;
                                        if (this.scrollY < 0) {
                                            this.scrollY = 0;
                                        }
                                        break;
                                    case '\u0006':
                                    case '8':
                                        if (subState != 15 && subState != 16 && subState != 11) {
                                            break;
                                        }

                                        this.scrollY += 10;
                                        if (this.scrollY > this.scrollMax) {
                                            this.scrollY = this.scrollMax;
                                        }
                                }
                                break;
                            default:
                                switch (key) {
                                    case '\u0000':
                                    case '\u0002':
                                    case '5':
                                        this.selectItem();
                                        break;
                                    case '\u0001':
                                        switch (subState) {
                                            case 11:
                                                subState = 8;
                                                this.setupMenu();
                                                break;
                                            case 13:
                                                world.nextRound();
                                                break;
                                            default:
                                                subState = 13;
                                                this.setupMenu();
                                        }
                                        break;
                                    case '\u0005':
                                    case '2':
                                        if (menuItems != null) {
                                            selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
                                        }
                                        if (subState == 11) {
                                            this.scrollY -= 10;
                                            if (this.scrollY < 0) {
                                                this.scrollY = 0;
                                            }
                                        }
                                        break;
                                    case '\u0006':
                                    case '8':
                                        if (menuItems != null) {
                                            selectedIndex = (selectedIndex + 1) % menuItems.length;
                                        }

                                        if (subState == 11) {
                                            this.scrollY += 10;
                                            if (this.scrollY > this.scrollMax) {
                                                this.scrollY = this.scrollMax;
                                            }
                                        }
                                }
                        }
                    }
                    break;
            }
        }

    }

    private void selectItem() {
        int next;
        switch (state) {
            case 1:
                switch (subState) {
                    case 0:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[19])) {
                            next = 1;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[23])) {
                            if (!NetworkRequest.premium) {
                                return;
                            }
                            next = 4;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[25])) {
                            next = 8;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[29])) {
                            next = 12;
                        } else {
                            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[2])) {
                                running = false;
                                GameWorld.stopGame();
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[0])) {
                            --GameWorld.level;
                            GameWorld.restartRequested = true;
                            nextState = 2;
                            return;
                        }

                        if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[20])) {
                            return;
                        }
                        next = 2;
                        break;
                    case 2:
                        GameWorld.reset();
                        GameWorld.restartRequested = true;
                        nextState = 2;
                        return;
                    case 4:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[69])) {
                            next = 15;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[70])) {
                            next = 16;
                        } else {
                            return;
                        }
                        break;
                    case 8:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[26])) {
                            next = 9;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[27])) {
                            next = 10;
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[28])) {
                            next = 11;
                        } else {
                            return;
                        }
                        break;
                    case 15:
                    case 16:
                        next = 0;
                        break;
                    default:
                        return;
                }

                subState = next;
                this.setupMenu();
                break;
            default:
                switch (subState) {
                    case 8:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[26])) {
                            subState = 9;
                            this.setupMenu();
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[27])) {
                            subState = 10;
                            this.setupMenu();
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[28])) {
                            subState = 11;
                            this.setupMenu();
                        }
                        break;
                    case 11:
                        subState = 8;
                        this.setupMenu();
                        break;
                    default:
                        if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[0])) {
                            world.nextRound();
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[25])) {
                            subState = 8;
                            this.setupMenu();
                        } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[2])) {
                            score = world.worldScore;
                            GameWorld.nextMode = 5;
                            nextState = 1;
                            subState = 0;
                        }
                }
        }

    }

    private void runRequest(StringBuffer name, String[] texts, ProgressListener listener, int color) {
        if (GameMIDlet.playerName.toString().equals("")) {
            if (DialogBox.show(GameMIDlet.netTexts[2], GameMIDlet.font, 6967606, 1) == 2) {
                GameWorld.reset();
                GameWorld.restartRequested = true;
                subState = 0;
                this.setupMenu();
            } else {
                try {
                    boolean done = false;

                    while (!done) {
                        NetworkRequest request = new NetworkRequest(3, new ByteArrayOutputStream());
                        Thread thread;
                        (thread = new Thread(request)).start();
                        DialogBox.showProgress(texts[8], listener, color, thread);
                        if (request.result == 0) {
                            done = true;
                            name.delete(0, name.length());
                            if (request.input != null) {
                                request.input.close();
                            }

                            if (request.connection != null) {
                                request.connection.close();
                            }

                            System.gc();
                            this.promptName(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.font, 6967606);
                        } else {
                            done = this.handleResponse(name, request, texts, listener, color);
                            if (request.input != null) {
                                request.input.close();
                            }

                            if (request.connection != null) {
                                request.connection.close();
                            }

                            System.gc();
                        }
                    }

                    return;
                } catch (Exception e) {
                    DialogBox.show((new StringBuffer()).append("-6: ").append(texts[7]).toString(), listener, color, 0);
                    GameWorld.restartRequested = true;
                    subState = 0;
                    this.setupMenu();
                }
            }
        }
    }

    private void runUpload(StringBuffer name, String[] texts, ProgressListener listener, int color) {
        try {
            boolean done = false;

            while (!done) {
                NetworkRequest request = new NetworkRequest(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(typedName.getBytes());
                thread.start();
                DialogBox.showProgress(texts[6], listener, color, thread);
                if (request.result == 0) {
                    name.delete(0, name.length());
                    name.insert(0, typedName);
                    GameMIDlet.saveSettings();
                    done = true;
                } else {
                    done = this.handleResponse(name, request, texts, listener, color);
                }

                if (request.input != null) {
                    request.input.close();
                }

                if (request.connection != null) {
                    request.connection.close();
                }

                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show((new StringBuffer()).append("-6: ").append(texts[7]).toString(), listener, color, 0);
        }

    }

    private boolean handleResponse(StringBuffer name, NetworkRequest request, String[] texts, ProgressListener listener, int color) throws Exception {
        switch (request.result) {
            case 1:
                DialogBox.show(texts[9], listener, color, 0);
                subState = 0;
                this.setupMenu();
                return true;
            case 2:
                DialogBox.show(texts[10], listener, color, 0);
                this.promptName(name, texts, listener, color);
                return true;
            case 3:
                String suggested = NetworkRequest.readString(request.input).toUpperCase();
                if (DialogBox.show((new StringBuffer()).append(texts[11]).append(" ").append(suggested).toString(), listener, color, 1) == 2) {
                    this.promptName(name, texts, listener, color);
                    return true;
                }

                typedName = suggested;
                break;
            case 4:
                String assigned = NetworkRequest.readString(request.input).toUpperCase();
                DialogBox.show((new StringBuffer()).append(texts[13]).append(" ").append(assigned).toString(), listener, color, 0);
                name.delete(0, name.length());
                name.insert(0, assigned);
                GameMIDlet.saveSettings();
                return true;
            case 5:
                DialogBox.show(texts[12], listener, color, 0);
                typedName = "";
                subState = 0;
                this.setupMenu();
                return true;
            case 6:
                byte errorCode = (byte) request.input.read();
                if (DialogBox.show((new StringBuffer()).append(String.valueOf(errorCode)).append(": ").append(texts[7]).append(". ").append(texts[14]).toString(), listener, color, 1) == 2) {
                    typedName = "";
                    subState = 0;
                    this.setupMenu();
                    return true;
                }
                break;
            case 7:
                if (DialogBox.show(texts[1], listener, color, 1) == 1) {
                    name.delete(0, name.length());
                    GameMIDlet.saveSettings();
                    this.promptName(name, texts, listener, color);
                } else {
                    typedName = "";
                    name.delete(0, name.length());
                    GameMIDlet.saveSettings();
                    subState = 0;
                    this.setupMenu();
                }

                return true;
            default:
                if (DialogBox.show((new StringBuffer()).append(texts[7]).append(". ").append(texts[14]).toString(), listener, color, 1) == 2) {
                    typedName = "";
                    subState = 0;
                    this.setupMenu();
                    return true;
                }
        }

        return false;
    }

    private void runSave(StringBuffer name, String[] texts, ProgressListener listener, int color) throws Exception {
        try {
            boolean done = false;

            while (!done) {
                NetworkRequest request = new NetworkRequest(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream output = new DataOutputStream(request.output);
                writeScoreRequest(output);
                thread.start();
                DialogBox.showProgress(texts[6], listener, color, thread);
                output.close();
                if (request.result == 0) {
                    this.readScores(new DataInputStream(request.input), request);
                    GameMIDlet.saveSettings();
                    done = true;
                } else {
                    done = this.handleResponse(name, request, texts, listener, color);
                }

                if (request.input != null) {
                    request.input.close();
                }

                if (request.connection != null) {
                    request.connection.close();
                }

                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show((new StringBuffer()).append("-6: ").append(texts[7]).toString(), listener, color, 0);
            throw e;
        }
    }

    private void runLoad(StringBuffer name, String[] texts, ProgressListener listener, int color) throws Exception {
        try {
            boolean done = false;

            while (!done) {
                NetworkRequest request = new NetworkRequest(1, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream output = new DataOutputStream(request.output);
                writeTableRequest(output);
                thread.start();
                DialogBox.showProgress(texts[6], listener, color, thread);
                output.close();
                if (request.result == 0) {
                    DataInputStream input = new DataInputStream(request.input);
                    if (request.result == 0) {
                        this.readScores(input, request);
                    } else {
                        this.handleResponse(name, request, texts, listener, color);
                    }

                    done = true;
                } else {
                    done = this.handleResponse(name, request, texts, listener, color);
                }

                if (request.input != null) {
                    request.input.close();
                }

                if (request.connection != null) {
                    request.connection.close();
                }

                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show((new StringBuffer()).append("-6: ").append(texts[7]).toString(), listener, color, 0);
            throw e;
        }

    }

    private void promptName(StringBuffer name, String[] texts, ProgressListener listener, int color) {
        typedName = DialogBox.input(texts[5], listener, color, 3, 8);
        if (!typedName.equals("")) {
            this.runUpload(name, texts, listener, color);
        } else {
            subState = 0;
            this.setupMenu();
        }

    }

    private static void writeScoreRequest(DataOutputStream output) throws IOException {
        output.writeByte(1);
        NetworkRequest.prepare();
        output.writeByte(NetworkRequest.versionMajor);
        output.writeByte(NetworkRequest.versionMinor);
        output.writeLong(NetworkRequest.sessionId);
        output.writeByte(5);
        output.writeByte(NetworkRequest.deviceId.length());
        output.write(NetworkRequest.deviceId.getBytes());
        output.writeLong(score);
    }

    private static void writeTableRequest(DataOutputStream output) throws IOException {
        output.writeByte(2);
        output.writeByte(mode);
        output.writeByte(5);
    }

    private void readScores(DataInputStream input, NetworkRequest request) throws IOException {
        this.extraCount = 0;
        byte count;
        if ((count = input.readByte()) == 0) {
            this.entries = null;
        } else {
            this.entryCount = 0;
            int ownRank = input.readInt() - 1;
            this.entries = new ScoreEntry[count];

            for (int i = 0; i < this.entries.length; ++i) {
                this.entries[i] = new ScoreEntry();
                this.entries[i].rank = i + 1;
                this.entries[i].playerName = NetworkRequest.readString(request.input);
                byte[] tag = new byte[3];
                input.read(tag);
                this.entries[i].tag = new String(tag);
                this.entries[i].score = input.readLong();
                ++this.entryCount;
            }

            // the player's own entry lies beyond the received list
            if (ownRank > count) {
                this.entries[count - 1].rank = ownRank;
                ++this.extraCount;
                this.entryCount = count;
            }

        }
    }

    private long frameTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastTime;
        if (this.loading) {
            elapsed = 0L;
        }

        this.lastTime = now;
        return elapsed < 60L ? elapsed : 60L;
    }

    private void applyState() {
        if (state != nextState) {
            keyInput.clear();
            if (state == 2) {
                NetworkRequest.setBaseTime(GameWorld.clock);
            }

            this.releaseResources();
            state = nextState;
            this.enterState();
        }

    }

    public final void redraw() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void runLoop() {
        running = true;
        this.lastTime = System.currentTimeMillis();
        this.phaseStart = this.lastTime;
        this.accumTime = 0;

        while (running) {
            switch (state) {
                case 0:
                    this.processInput();
                    this.updateIntro();
                    break;
                case 1:
                    animTime = (int) (animTime + this.frameDelta * 50L);
                    this.processInput();
                    break;
                case 3:
                    if (this.phaseStart <= System.currentTimeMillis()) {
                        GameWorld.level = -1;
                        GameWorld.restartRequested = true;
                        nextState = 2;
                    }
                    break;
                default:
                    if (world.inMenu) {
                        this.processInput();
                    } else {
                        this.accumTime += this.frameTime();

                        // fixed 20 ms simulation steps
                        while (this.accumTime > 20 && world.worldState != 5 && running && !world.inMenu) {
                            world.update();
                            this.accumTime -= 20;
                        }
                    }
            }

            this.applyState();
            if (running) {
                this.redraw();
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}

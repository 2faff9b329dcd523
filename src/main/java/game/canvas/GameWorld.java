/*
 * Runs a ball-chain shooter. A chain of coloured balls rolls along a path of waypoints toward its
 * end, a launcher aims and fires balls into it, and three or more touching balls of one colour
 * burst. update is one 20 ms step: it reads keys, sets the aim, ages effects, acts on worldState
 * (0 fast roll-in, 1 play, 2 chain at the end, 4 wait then lose a life, 3 level won, 5 finished)
 * and rebuilds the draw list. Static fields such as clock, waypoints and drawList are shared with
 * GameCanvas and DrawNode. Chain positions are fixed point with SPACE units per waypoint interval,
 * and place turns them into x and y.
 */
package game.canvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

public final class GameWorld {
    /**
     * The level starts at -1, and the constructor's restart step moves it to 0.
     */
    public static int level = -1;
    public static boolean restartRequested;
    public static int lives = 3;
    /**
     * Flat x, y pairs, one waypoint per ball spacing along the path.
     */
    public static int[] waypoints;
    public static int bgNumber;
    public static long clock;
    public static long roundStart;
    /**
     * These start far in the past, so the effects are off until an item sets them.
     */
    public static long lightningUntil = -10000L;
    public static long shakeUntil = -10000L;
    public static DrawNode drawList;
    public static int animCount;
    public static int nextMode;

    // per level: launcher x, y, balls, colours, then the path's corners
    static final int[][] LEVELS = {
            {88, 170, 30, 3, 4, 40, 170, 40, 170, 76, 8, 76, 8, 112, 140, 112},
            {90, 122, 40, 4, 4, 36, 170, 36, 170, 200, 8, 200, 8, 72, 134, 72, 134, 164, 44, 164, 44, 108},
            {88, 180, 45, 4, 4, 40, 170, 40, 170, 70, 4, 70, 4, 100, 170, 100, 170, 130, 60, 130},
            {88, 175, 50, 5, 4, 36, 170, 36, 170, 130, 120, 130, 120, 70, 56, 70, 56, 130, 6, 130, 6, 84}};
    static final int[] ITEMS = {0, 1, 2, 3, 4, 7, 8};
    // one ball's length on the path: 8 path units of 1024
    static final int SPACE = 8 << 10;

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
    public int bannerW = 176;
    public StringBuffer statusMsg = new StringBuffer();
    public int statusX = 88;
    public int statusY;
    public int roundCounter;
    /**
     * Four slots of 20 parts, each part being {x<<10, y<<10, dx, dy, life in ms}.
     */
    public int[][][] sparks = new int[4][20][5];
    /**
     * -1 marks a free slot; parts of type 1 move, while parts of type 0 stay in place.
     */
    public int[] sparkType = {-1, -1, -1, -1};
    public int coinCount = 3;
    /**
     * x, y pairs for the three coins; coinTimes holds when each coin expires.
     */
    public int[] coinPos = new int[6];
    public long[] coinTimes = {-10000L, -10000L, -10000L};
    public int[] fireworks;
    public int trailColor;
    public int loadedX;
    public int loadedY;
    public int loadedColour;
    public int nextColour;

    // the chain from its tail (path start) to its head, the ball in flight and the blasts
    final Vector chain = new Vector();
    final Vector blasts = new Vector();
    DrawNode flying;
    int flyX;
    int flyY;
    int flyDX;
    int flyDY;
    /**
     * Degrees with screen y pointing down, so 270 aims straight up.
     */
    int aim = 270;
    int remaining;
    int combo;
    long slowUntil;
    long reverseUntil;
    private int launchX;
    private int launchY;
    /**
     * The path position of the last waypoint; when the head reaches it, the round is lost.
     */
    int end;

    public GameWorld() {
        // layout reads LEVELS[level], so level must be a valid index after this step.
        if (restartRequested) {
            ++level;
            restartRequested = false;
        }
        this.worldScore = GameCanvas.score;
        for (int i = 0; i < 5; ++i) {
            this.labels[i] = new StringBuffer();
        }
        this.layout();
        this.beginRound();
    }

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
        // Builds the floor of the root one bit at a time from 2^15 down; e.g. 27556 gives 166.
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
        // The arithmetic runs in long because t is long; e.g. a=10, b=30, t0=0, t1=8192, t=2048
        // gives 15.
        return (int) (a + (b - a) * (t - t0) / (t1 - t0));
    }

    // the path with a waypoint every ball's width, the background and the launcher in the back buffer
    private void layout() {
        int[] data = LEVELS[level];
        this.launchX = data[0];
        this.launchY = data[1];
        Vector points = new Vector();
        for (int i = 4; i + 2 < data.length; i += 2) {
            int dx = data[i + 2] - data[i];
            int dy = data[i + 3] - data[i + 1];
            // Each corner-to-corner segment is cut into steps of about 12 px, rounded; e.g. level
            // 0's first segment, (4,40) to (170,40), is 166 px long, giving (166+6)/12 = 14
            // waypoints. Each segment's end becomes the next segment's first waypoint, and the
            // final corner is added after the loop.
            int steps = Math.max(1, (sqrt(dx * dx + dy * dy) + 6) / 12);
            for (int step = 0; step < steps; ++step) {
                points.addElement(new int[]{data[i] + dx * step / steps, data[i + 1] + dy * step / steps});
            }
        }
        points.addElement(new int[]{data[data.length - 2], data[data.length - 1]});
        waypoints = new int[points.size() * 2];
        for (int i = 0; i < points.size(); ++i) {
            int[] point = (int[]) points.elementAt(i);
            waypoints[2 * i] = point[0];
            waypoints[2 * i + 1] = point[1];
        }
        this.end = (points.size() - 1) * SPACE;
        bgNumber = level % 4;
        // The static scene is drawn into the back buffer once per level.
        Graphics g = GameCanvas.backBuffer.getGraphics();
        GameCanvas.drawBackground(g);
        g.drawImage(GameCanvas.headImage, this.launchX, this.launchY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void beginRound() {
        this.chain.removeAllElements();
        this.blasts.removeAllElements();
        this.flying = null;
        this.remaining = LEVELS[level][2];
        this.worldState = 0;
        // The banner shows the level number counting from 1.
        this.bannerText = GameCanvas.formatMessage(39, level + 1, null);
        this.bannerY = 100;
        this.slowUntil = this.reverseUntil = 0L;
        for (int i = 0; i < this.sparkType.length; ++i) {
            this.sparkType[i] = -1;
        }
        this.aim = 270;
        // Both picks come from the level's colours, because the chain has just been cleared.
        this.loadedColour = this.randomColour();
        this.nextColour = this.randomColour();
        roundStart = clock;
        GameCanvas.resetRound();
        // Rebuilds the draw list so it matches the emptied chain.
        this.link();
    }

    public void pause() {
        this.inMenu = true;
        GameCanvas.subState = 13;
        GameMIDlet.canvas.setupMenu();
    }

    public void nextRound() {
        this.inMenu = false;
        if (GameCanvas.splashText != null) {
            GameCanvas.splashText = null;
            this.beginRound();
        }
    }

    // a random colour of the chain, or of the level while the chain is empty
    private int randomColour() {
        if (this.chain.isEmpty()) {
            // Math.abs after % keeps the index in 0..n-1 even for negative random ints.
            return Math.abs(GameMIDlet.random.nextInt() % LEVELS[level][3]);
        }
        // Picking a random ball weights each colour by its count and never offers a colour that
        // has left the chain; e.g. 3 reds and 1 blue give red three times in four.
        return this.ball(Math.abs(GameMIDlet.random.nextInt() % this.chain.size())).colour;
    }

    DrawNode ball(int index) {
        return (DrawNode) this.chain.elementAt(index);
    }

    // one 20 ms step of the game
    public void update() {
        clock += 20L;
        KeyInput keys = GameCanvas.keyInput;
        // Soft keys open the pause menu and end the step at once, leaving the rest of the queue
        // unread.
        while (keys.hasChars) {
            char key = keys.nextChar();
            if (key == '\0' || key == '\1') {
                this.pause();
                return;
            }
            if ((key == '\2' || key == '5') && this.worldState == 1 && this.flying == null) {
                this.shoot();
            }
        }
        if (keys.leftHeld) {
            // Adding 357 is -3 mod 360 without going negative.
            this.aim = (this.aim + 357) % 360;
        }
        if (keys.rightHeld) {
            this.aim = (this.aim + 3) % 360;
        }
        double radians = Math.toRadians(this.aim);
        // The loaded ball sits 16 px from the launcher along the aim, so 270 puts it 16 px above.
        this.loadedX = this.launchX + (int) (16 * Math.cos(radians));
        this.loadedY = this.launchY + (int) (16 * Math.sin(radians));
        this.updateEffects();
        switch (this.worldState) {
            case 0:
            case 1:
                this.moveChain();
                this.moveFlying();
                break;
            case 2:
                // Waits for GameCanvas to reach phase 3 before the 3 s countdown starts.
                if (GameCanvas.phase == 3) {
                    this.worldState = 4;
                    roundStart = clock;
                }
                break;
            case 3:
                animCount += 2;
                // The level-won animation runs until animCount passes the path length in these
                // units plus 60; e.g. a path of 60 intervals gives 480 + 60, which is passed after
                // 271 steps of 2.
                if (animCount > this.end / 1024 + 60) {
                    this.nextLevel();
                }
                break;
            case 4:
                if (clock - roundStart > 3000L) {
                    this.roundLost();
                }
                break;
        }
        // The score is copied every step so GameCanvas shows the current value.
        GameCanvas.score = this.worldScore;
        this.link();
    }

    private void shoot() {
        double radians = Math.toRadians(this.aim);
        this.flying = new DrawNode(this.loadedColour, false);
        this.flyX = this.loadedX << 10;
        this.flyY = this.loadedY << 10;
        // Velocity is in 1/1024 px per step, so 6144 is 6 px per 20 ms step.
        this.flyDX = (int) (6144 * Math.cos(radians));
        this.flyDY = (int) (6144 * Math.sin(radians));
        this.loadedColour = this.nextColour;
        this.nextColour = this.randomColour();
        ++this.roundCounter;
        // combo restarts with each shot and grows when a closing gap bursts again.
        this.combo = 1;
    }

    private void moveFlying() {
        if (this.flying == null) {
            return;
        }
        this.flyX += this.flyDX;
        this.flyY += this.flyDY;
        int x = this.flying.x = this.flyX >> 10;
        int y = this.flying.y = this.flyY >> 10;
        // A ball more than 6 px outside the 176x220 screen is dropped.
        if (x < -6 || x > 182 || y < -6 || y > 226) {
            this.flying = null;
            return;
        }
        for (int i = 0; i < this.coinCount; ++i) {
            int dx = x - this.coinPos[2 * i];
            int dy = y - this.coinPos[2 * i + 1];
            // A live coin is hit within 10 px (100 squared) and then expires.
            if (this.coinTimes[i] >= clock && dx * dx + dy * dy < 100) {
                this.coinTimes[i] = -10000L;
                this.addPoints(100, x, y);
            }
        }
        for (int i = 0; i < this.chain.size(); ++i) {
            DrawNode hit = this.ball(i);
            // 121 is 11 px squared.
            if (this.distance(hit, x, y) < 121) {
                // in front of the hit ball when the flying ball is nearer the path ahead of it
                DrawNode ahead = new DrawNode(0, false);
                DrawNode behind = new DrawNode(0, false);
                ahead.pos = hit.pos + SPACE / 2;
                behind.pos = hit.pos - SPACE / 2;
                place(ahead);
                place(behind);
                int index = this.distance(ahead, x, y) < this.distance(behind, x, y) ? i + 1 : i;
                if (this.flying.colour < 0) {
                    this.flying.colour = hit.colour;
                }
                // Inserted after the hit ball, the new ball takes the next spacing. Inserted
                // before it, the new ball takes the hit ball's position, and push moves the hit
                // ball and the balls touching ahead of it forward.
                this.flying.pos = index > i ? hit.pos + SPACE : hit.pos;
                this.chain.insertElementAt(this.flying, index);
                this.flying = null;
                this.push();
                // push runs first so that burst sees the new ball touching its neighbours.
                this.burst(index);
                return;
            }
        }
    }

    private int distance(DrawNode node, int x, int y) {
        return (node.x - x) * (node.x - x) + (node.y - y) * (node.y - y);
    }

    // balls that overlap the one behind them are pushed forward
    private void push() {
        // One forward pass is enough because each ball is settled before the one ahead is checked,
        // so a push cascades through touching balls; balls beyond a wider gap stay put.
        for (int i = 1; i < this.chain.size(); ++i) {
            DrawNode back = this.ball(i - 1);
            DrawNode front = this.ball(i);
            if (front.pos - back.pos < SPACE) {
                front.pos = back.pos + SPACE;
            }
        }
    }

    // x and y of a path position
    private static void place(DrawNode node) {
        int pos = Math.max(0, node.pos);
        // Positions past the last interval clamp to it, and interpolate then holds them at the
        // last waypoint; e.g. pos 20000 is segment 2, 3616 units along.
        int segment = Math.min(pos / SPACE, waypoints.length / 2 - 2);
        int along = pos - segment * SPACE;
        node.x = interpolate(waypoints[2 * segment], waypoints[2 * segment + 2], 0L, SPACE, along);
        node.y = interpolate(waypoints[2 * segment + 1], waypoints[2 * segment + 3], 0L, SPACE, along);
    }

    private void moveChain() {
        // speed is in path units per step, so level 0 moves 120 of the 8192 units in one ball
        // spacing.
        int speed = 120 + 20 * level;
        if (this.worldState == 0) {
            speed *= 8;
        } else if (this.slowUntil > clock) {
            speed /= 2;
        }
        // the gap nearest the tail: the part behind it closes up fast
        int gap = 0;
        // Scanning down from the head keeps the lowest index, which is the ball just ahead of the
        // gap nearest the tail.
        for (int i = this.chain.size() - 1; i > 0; --i) {
            if (this.ball(i).pos - this.ball(i - 1).pos > SPACE) {
                gap = i;
            }
        }
        if (this.reverseUntil > clock && !this.chain.isEmpty()) {
            // Reverse moves all balls back only while the tail can take a full step without going
            // below 0.
            if (this.ball(0).pos >= speed) {
                for (int i = 0; i < this.chain.size(); ++i) {
                    this.ball(i).pos -= speed;
                }
            }
        } else if (!this.chain.isEmpty()) {
            // Only the tail is driven, and push carries every ball touching it, so the part ahead
            // of a gap waits. While a gap exists, the tail moves six times as fast.
            this.ball(0).pos += gap > 0 ? 6 * speed : speed;
        }
        this.push();
        // When the gap closes between same-coloured balls, the run bursts with a raised combo.
        if (gap > 0 && this.ball(gap).pos - this.ball(gap - 1).pos <= SPACE && this.ball(gap).colour == this.ball(gap - 1).colour) {
            ++this.combo;
            this.burst(gap);
        }
        // A new ball enters at the tail once the tail has moved one spacing, which keeps the chain
        // packed.
        if (this.remaining > 0 && (this.chain.isEmpty() || this.ball(0).pos >= SPACE)) {
            DrawNode node = new DrawNode(Math.abs(GameMIDlet.random.nextInt() % LEVELS[level][3]), false);
            // Roughly one ball in 12 carries an item; the % test matches for both signs.
            if (GameMIDlet.random.nextInt() % 12 == 0) {
                node.item = ITEMS[Math.abs(GameMIDlet.random.nextInt() % ITEMS.length)];
            }
            node.pos = this.chain.isEmpty() ? 0 : this.ball(0).pos - SPACE;
            this.chain.insertElementAt(node, 0);
            // E.g. with 30 balls, the first spawn leaves 29, which is 96 percent.
            this.progressPct = --this.remaining * 100 / LEVELS[level][2];
        }
        for (int i = 0; i < this.chain.size(); ++i) {
            place(this.ball(i));
        }
        if (this.chain.isEmpty()) {
            // The win also waits until no ball is in flight.
            if (this.remaining == 0 && this.flying == null) {
                this.levelWon();
            }
            return;
        }
        int head = this.ball(this.chain.size() - 1).pos;
        // The fast roll-in ends when the head is a quarter of the way along the path.
        if (this.worldState == 0 && head >= this.end / 4) {
            this.worldState = 1;
            this.bannerY = 0;
        }
        // Reaching the end stops shooting and sets GameCanvas phase 2. Within five spacings of the
        // end, the warning phase 1 is set, but only while the penguinsLoop flag is set, and that
        // flag is then cleared.
        if (head >= this.end) {
            this.worldState = 2;
            this.flying = null;
            GameCanvas.setPhase(2);
        } else if (head >= this.end - 5 * SPACE && GameCanvas.phase == 0 && GameCanvas.penguinsLoop) {
            GameCanvas.penguinsLoop = false;
            GameCanvas.setPhase(1);
        }
    }

    // three or more touching balls of one colour around index burst
    private void burst(int index) {
        int colour = this.ball(index).colour;
        int first = index;
        int last = index;
        // Balls count as touching when their positions differ by at most SPACE.
        while (first > 0 && this.ball(first - 1).colour == colour && this.ball(first).pos - this.ball(first - 1).pos <= SPACE) {
            --first;
        }
        while (last + 1 < this.chain.size() && this.ball(last + 1).colour == colour && this.ball(last + 1).pos - this.ball(last).pos <= SPACE) {
            ++last;
        }
        // With fewer than three balls, nothing bursts.
        if (last - first < 2) {
            return;
        }
        DrawNode middle = this.ball((first + last) / 2);
        // E.g. four balls at combo 2 score 10*4*2 = 80, shown at the middle ball.
        this.addPoints(10 * (last - first + 1) * this.combo, middle.x, middle.y);
        int[][] parts = this.freeSparks(1);
        Vector gone = new Vector();
        // Removing from the last ball down keeps the lower indices valid; the removal leaves a gap
        // that moveChain closes.
        for (int i = last; i >= first; --i) {
            DrawNode node = this.ball(i);
            spark(parts, i - first, node, 4096);
            this.chain.removeElementAt(i);
            gone.addElement(node);
        }
        // Items fire only after the whole run is removed, so their own removals act on the updated
        // chain.
        for (int i = 0; i < gone.size(); ++i) {
            if (((DrawNode) gone.elementAt(i)).item >= 0) {
                this.fire((DrawNode) gone.elementAt(i));
            }
        }
    }

    private void fire(DrawNode node) {
        this.statusMsg.setLength(0);
        // The message text for each item starts at text entry 42.
        this.statusMsg.append(GameMIDlet.texts[42 + node.item]);
        this.statusY = 120;
        switch (node.item) {
            case 0: {
                lightningUntil = clock + 600L;
                short[] rgb = GameMIDlet.palettes[node.colour];
                // Packs the palette entry as 0xRRGGBB.
                this.trailColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
                int[][] parts = this.freeSparks(0);
                int count = 0;
                // Every ball of the item ball's colour is removed, anywhere in the chain; these
                // type 0 sparks have a spread of 10 and do not move.
                for (int i = this.chain.size() - 1; i >= 0; --i) {
                    DrawNode ball = this.ball(i);
                    if (ball.colour == node.colour) {
                        spark(parts, count++, ball, 10);
                        this.addPoints(10, ball.x, ball.y);
                        this.chain.removeElementAt(i);
                    }
                }
                break;
            }
            case 1: {
                DrawNode blast = new DrawNode(0, true);
                blast.x = node.x;
                blast.y = node.y;
                blast.time = clock;
                this.blasts.addElement(blast);
                shakeUntil = clock + 500L;
                for (int i = this.chain.size() - 1; i >= 0; --i) {
                    // The bomb removes balls within 30 px of the item ball.
                    if (this.distance(this.ball(i), node.x, node.y) < 30 * 30) {
                        this.addPoints(10, this.ball(i).x, this.ball(i).y);
                        this.chain.removeElementAt(i);
                    }
                }
                break;
            }
            case 2:
                // -1 loads a multi-colour ball, which takes the colour of whatever it hits.
                this.loadedColour = -1;
                break;
            case 3:
                this.slowUntil = clock + 6000L;
                break;
            case 4:
                this.reverseUntil = clock + 3000L;
                break;
            case 7:
                for (int i = 0; i < this.coinCount; ++i) {
                    // Coins land at x 20..155 and y 40..179 and last 10 s.
                    this.coinPos[2 * i] = 20 + Math.abs(GameMIDlet.random.nextInt() % 136);
                    this.coinPos[2 * i + 1] = 40 + Math.abs(GameMIDlet.random.nextInt() % 140);
                    this.coinTimes[i] = clock + 10000L;
                }
                break;
            case 8:
                ++lives;
                break;
        }
    }

    // a free slot of sparks of that type, null when all are taken
    private int[][] freeSparks(int type) {
        for (int slot = 0; slot < this.sparkType.length; ++slot) {
            if (this.sparkType[slot] == -1) {
                this.sparkType[slot] = type;
                // Zeroing each part's life hides parts left over from the slot's previous use.
                for (int i = 0; i < this.sparks[slot].length; ++i) {
                    this.sparks[slot][i][4] = 0;
                }
                return this.sparks[slot];
            }
        }
        // When null is returned, spark ignores the call and the burst shows no sparks.
        return null;
    }

    // part index of a spark slot starts at the ball, heading a random way up to spread
    private static void spark(int[][] parts, int index, DrawNode ball, int spread) {
        if (parts != null && index < parts.length) {
            int[] part = parts[index];
            part[0] = ball.x << 10;
            part[1] = ball.y << 10;
            // Velocities lie strictly within -spread..spread; a part lives 500 ms, which is 25
            // steps.
            part[2] = GameMIDlet.random.nextInt() % spread;
            part[3] = GameMIDlet.random.nextInt() % spread;
            part[4] = 500;
        }
    }

    private void addPoints(int points, int x, int y) {
        this.worldScore += points;
        for (int i = 0; i < 5; ++i) {
            // labelY doubles as a countdown, so a label is free once it has reached 0; with all
            // five busy, the points still count but no label is shown.
            if (this.labelY[i] <= 0) {
                this.labels[i].setLength(0);
                this.labels[i].append('+').append(points);
                this.labelX[i] = x;
                this.labelY[i] = y;
                return;
            }
        }
    }

    private void updateEffects() {
        for (int i = 0; i < 5; ++i) {
            // Each label rises 1 px per step.
            --this.labelY[i];
        }
        if (this.statusY > 0) {
            --this.statusY;
        }
        for (int slot = 0; slot < this.sparkType.length; ++slot) {
            if (this.sparkType[slot] != -1) {
                boolean alive = false;
                for (int i = 0; i < this.sparks[slot].length; ++i) {
                    int[] part = this.sparks[slot][i];
                    if (part[4] > 0) {
                        if (this.sparkType[slot] == 1) {
                            // Type 1 parts move half their velocity each step, so 4096 is 2 px.
                            part[0] += part[2] / 2;
                            part[1] += part[3] / 2;
                        }
                        part[4] -= 20;
                        alive = true;
                    }
                }
                if (!alive) {
                    this.sparkType[slot] = -1;
                }
            }
        }
        for (int i = this.blasts.size() - 1; i >= 0; --i) {
            // DrawNode.draw marks finished blasts with time -1.
            if (((DrawNode) this.blasts.elementAt(i)).time == -1L) {
                this.blasts.removeElementAt(i);
            }
        }
    }

    private void levelWon() {
        this.worldState = 3;
        this.blasts.removeAllElements();
        animCount = 0;
        // One firework per path interval, with start times staggered 8 apart.
        this.fireworks = new int[this.end / SPACE];
        for (int i = 0; i < this.fireworks.length; ++i) {
            this.fireworks[i] = i * 8;
        }
    }

    // the next level behind a loading screen that waits for a key; after the last, the all-levels-done screen
    private void nextLevel() {
        if (level + 1 >= LEVELS.length) {
            GameCanvas.nextState = 3;
            this.worldState = 5;
            return;
        }
        // Lays out the next level behind a loading screen; the round itself begins in nextRound,
        // which clears splashText.
        GameMIDlet.canvas.startLoading(3, true);
        // level + 2 is the next level counting from 1.
        GameCanvas.splashText = GameCanvas.formatMessage(39, level + 2, null);
        ++level;
        this.layout();
        GameCanvas.finishLoading();
    }

    private void roundLost() {
        // While cheatUnlocked is set, lives stay unchanged.
        if (!GameCanvas.cheatUnlocked) {
            --lives;
        }
        if (lives > 0) {
            this.beginRound();
            return;
        }
        GameCanvas.score = this.worldScore;
        GameCanvas.nextState = 1;
        this.worldState = 5;
        // Premium players go to subState 5; others have the game reset, including the score to 0,
        // and go to subState 0.
        if (NetworkRequest.premium) {
            GameCanvas.subState = 5;
        } else {
            reset();
            GameCanvas.subState = 0;
        }
    }

    // the draw list: the chain in path order, the ball in flight, the blasts
    private void link() {
        drawList = null;
        DrawNode last = null;
        // The loop runs one entry past the chain to hold the flying ball, and that slot is skipped
        // when it is null; blasts follow.
        for (int i = 0; i <= this.chain.size() + this.blasts.size(); ++i) {
            DrawNode node = i < this.chain.size() ? this.ball(i) : i == this.chain.size() ? this.flying : (DrawNode) this.blasts.elementAt(i - this.chain.size() - 1);
            if (node != null) {
                // Clearing next drops links left from the previous step's list.
                node.next = null;
                if (last == null) {
                    drawList = node;
                } else {
                    last.next = node;
                }
                last = node;
            }
        }
    }
}

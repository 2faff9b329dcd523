/*
 * Drives the MIDlet's online score features end to end against a local HTTP server. The setup
 * starts stubs/ScoreServer.java as a child process on PORT, waits until it accepts connections,
 * and boots the phone with a file-backed record store under a fresh home folder. The tests run in
 * name order and build on each other. The name registered in b_ is the one whose score c_ sends
 * and d_ ranks, and e_ expects it back after a restart. f_ kills the server so that g_ can bind
 * the same port with its own fixed reply. Requests from other players go straight to the server
 * through post and otherPlayer.
 */
package game.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import z.playw.bubbles.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static final String JAD = "src/test/resources/online.jad";
    static final int PORT = 18765;
    /**
     * The child process running the score server; f_ destroys it early, and stop destroys it again
     * at the end.
     */
    static Process server;
    /**
     * Shortcuts to GameMIDlet.texts and GameMIDlet.netTexts, read after the main menu is reached;
     * tests compare dialogs, titles and menu items by index into them.
     */
    static String[] t;
    static String[] n;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the server source file with the java launcher of the JVM running the tests;
        // inheritIO puts its output in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(PORT)).inheritIO().start();
        // Polls by opening a socket until the server accepts, so no test posts before it listens.
        Phone.await("the score server", () -> {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // Deleting the folder and making it user.home before the phone starts means the run begins
        // with an empty record store, so no name saved by an earlier run is found.
        File home = new File("target/online-home");
        GameFlowTest.deleteAll(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start(JAD, "file");
        Phone.press('1');
        Phone.toMainMenu();
        t = GameMIDlet.texts;
        n = GameMIDlet.netTexts;
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    // another player's request, straight to the server: type, name, body
    static int post(int type, String name, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/scores").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Request layout as the server reads it: a type byte, the name as one length byte and
            // its characters, then the body of that type.
            out.write(type);
            out.write(name.length());
            out.write(name.getBytes());
            out.write(body);
        }
        // Returns only the first reply byte, which the server started here sets to 0 on success.
        return connection.getInputStream().read();
    }

    /**
     * Registers the name with a type 2 request, then posts one game with that score, so the name
     * shows in the tables with the tag XYZ.
     */
    static void otherPlayer(String name, long score) throws Exception {
        assertEquals(0, post(2, "", name.getBytes()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fields the server reads and skips before the tag; the length-prefixed XYZ then becomes
        // the entry's three-letter tag.
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeLong(0);
        out.writeByte(5);
        out.writeByte(3);
        out.writeBytes("XYZ");
        out.writeLong(score);
        assertEquals(0, post(0, name, bytes.toByteArray()));
    }

    /**
     * Waits for a dialog whose text starts with question, then presses key; matching a prefix lets
     * callers name only the fixed start of a message.
     */
    static void answer(String question, int key) {
        Phone.await(question, () -> GameCanvas.dialog != null && GameCanvas.dialog.text.startsWith(question));
        Phone.press(key);
    }

    static void openTable(String table) {
        Phone.toMainMenu();
        Phone.pick(t[23]);
        // Substate 4 is the choice between the two tables, texts 69 and 70.
        Phone.await("the two tables", () -> GameCanvas.subState == 4);
        assertArrayEquals(new String[]{t[69], t[70]}, GameCanvas.menuItems);
        Phone.pick(table);
    }

    /**
     * Waits until the table of that substate is shown with no dialog over it; in these tests 15
     * follows text 69 and 16 follows text 70.
     */
    static void awaitTable(int subState) {
        Phone.await("the table", () -> GameCanvas.subState == subState && GameCanvas.dialog == null && t[23].equals(GameCanvas.title));
    }

    @Test
    public void a_aNameIsAskedForTypedByMultiTapAndAnEmptyFieldReturns() {
        openTable(t[69]);
        // Refusing the name prompt leaves the table; the second attempt accepts the prompt.
        answer(n[2], Phone.SOFT_RIGHT);
        Phone.toMainMenu();
        openTable(t[69]);
        answer(n[2], Phone.SOFT_LEFT);
        // Multi-tap trace: the 2 that answers the prompt plus two more give C, the 3 adds a
        // letter, and the right soft key deletes it, leaving C.
        answer(n[5], '2');
        Phone.press('2', '2', '3', Phone.SOFT_RIGHT);
        assertEquals("C", GameCanvas.keyInput.text.toString());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("fewer than 3 letters are not taken", n[5], GameCanvas.dialog.text);
        // One right soft key clears the C; the next one, on an empty field, leaves the entry
        // without storing a name.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.toMainMenu();
        assertEquals("", GameMIDlet.playerName.toString());
    }

    @Test
    public void b_aTakenNameGetsAFreeOneAndOnlyLettersAndDigitsAreAllowed() throws Exception {
        // Registers ADG first, so typing the same letters later is refused as taken.
        assertEquals(0, post(2, "", "ADG".getBytes()));
        openTable(t[69]);
        answer(n[2], Phone.SOFT_LEFT);
        answer(n[5], '2');
        Phone.press('3', '4');
        // A hyphen cannot be typed by key, so it is appended to the buffer directly to get a name
        // holding something other than letters and digits.
        GameCanvas.keyInput.text.append('-');
        Phone.press(Phone.SOFT_LEFT);
        answer(n[12], Phone.SOFT_LEFT);
        Phone.toMainMenu();
        openTable(t[69]);
        answer(n[2], Phone.SOFT_LEFT);
        answer(n[5], '2');
        // ADG again, now taken: the suggested ADG1 is offered and accepted.
        Phone.press('3', '4', Phone.SOFT_LEFT);
        answer(n[11] + " ADG1", Phone.SOFT_LEFT);
        awaitTable(15);
        assertEquals("ADG1", GameMIDlet.playerName.toString());
        // No game has been sent yet, so the table has no entries.
        assertNull("no scores yet", GameMIDlet.canvas.entries);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void c_afterAGameOverTheScoreIsSentAndTheTableShown() {
        Phone.toMainMenu();
        Phone.pick(t[19]);
        Phone.await("play", () -> GameCanvas.state == 2 && GameCanvas.world != null && GameCanvas.world.worldState == 1);
        // Sets the score and leaves one life, so losing this round ends the game and sends 70.
        GameCanvas.world.worldScore = 70;
        GameWorld.lives = 1;
        GameFlowTest.loseRound();
        Phone.await("the main menu's state", () -> GameCanvas.state == 1);
        awaitTable(15);
        // Only one game exists so far, so the player's own entry is first, with rank 1.
        GameCanvas.ScoreEntry own = GameMIDlet.canvas.entries[0];
        assertEquals("ADG1", own.playerName);
        assertEquals(70, own.score);
        assertEquals(1, own.rank);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void d_theTableShowsTheBestFiveAndTheOwnBestBelowAndScrolls() throws Exception {
        // Six other players score 100 to 600, all above the own 70. The best five are therefore P6
        // down to P2, and ADG1 ranks seventh.
        for (int i = 1; i <= 6; ++i) {
            otherPlayer("P" + i, 100 * i);
        }
        openTable(t[70]);
        awaitTable(16);
        GameCanvas.ScoreEntry[] entries = GameMIDlet.canvas.entries;
        // The best five plus the player's own row below them give six entries; extraCount counts
        // that one extra row.
        assertEquals(6, entries.length);
        assertEquals("P6", entries[0].playerName);
        assertEquals("XYZ", entries[0].tag);
        assertEquals(600, entries[0].score);
        assertEquals("ADG1", entries[5].playerName);
        assertEquals(7, entries[5].rank);
        assertEquals(1, GameMIDlet.canvas.extraCount);
        // Down twice and up once leave the view one step down, at scrollY 10.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(10, GameMIDlet.canvas.scrollY);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.toMainMenu();
    }

    @Test
    public void e_theNameIsKeptOverARestart() {
        Phone.pick(t[2]);
        Phone.await("the MIDlet closed", () -> !GameCanvas.running);
        // Statics outlive the MIDlet in this JVM, so the name and states are reset; the restart
        // must then read the name back from the record store.
        GameMIDlet.playerName.setLength(0);
        GameCanvas.state = GameCanvas.nextState = 0;
        Phone.start(JAD, "file");
        Phone.press('1');
        Phone.toMainMenu();
        assertEquals("ADG1", GameMIDlet.playerName.toString());
    }

    @Test
    public void f_withTheServerStoppedTheRequestFailsAndCanBeTriedAgain() throws Exception {
        // waitFor makes sure the process is gone before the request, so the connection is refused
        // rather than answered.
        server.destroy();
        server.waitFor();
        openTable(t[69]);
        // The left key retries and gets the same error again; the right key then gives up.
        answer(n[7] + ". " + n[14], Phone.SOFT_LEFT);
        answer(n[7] + ". " + n[14], Phone.SOFT_RIGHT);
        Phone.toMainMenu();
        Phone.sleep(100);
        assertNull("the main menu has no title", GameCanvas.title);
    }

    @Test
    public void g_aShortTableWithTheOwnRankBeyondItIsDrawn() throws Exception {
        // a server whose table holds two entries while the player ranks ninth
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        other.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Reply status 0, two entries, and 10 as the own position, which the client shows as
            // rank 9.
            out.writeByte(0);
            out.writeByte(2);
            out.writeInt(10);
            // Each entry is a name of length 2, the three tag letters XYZ and the score, with P2
            // and 200 first.
            for (int i = 2; i > 0; --i) {
                out.writeByte(2);
                out.writeBytes("P" + i + "XYZ");
                out.writeLong(100 * i);
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        other.start();
        try {
            openTable(t[69]);
            awaitTable(15);
            assertEquals(9, GameMIDlet.canvas.entries[1].rank);
            // Paints to an offscreen 176 by 220 image to run the drawing of this short table; any
            // exception there fails the test.
            GameMIDlet.canvas.paint(Image.createImage(176, 220).getGraphics());
            Phone.press(Phone.SOFT_RIGHT);
        } finally {
            other.stop(0);
        }
    }
}

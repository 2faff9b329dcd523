/*
 * Sends one scores request over HTTP and keeps its outcome. A request is built from a type byte
 * and a prepared body, and run writes both. Afterwards result, input and connection are left in
 * public fields. The static fields hold data shared by every request. prepare fills the version
 * numbers, the platform name and sessionId, and takes sessionId from the time given earlier to
 * setBaseTime, so setBaseTime must be called first. readString decodes the same length-prefixed
 * string layout that run uses for the name.
 */
package game.canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.bubbles.GameMIDlet;

public final class NetworkRequest implements Runnable {
    public static boolean premium;
    public static int versionMajor;
    public static int versionMinor;
    public static long sessionId;
    public static String deviceId;
    private static long baseTime;
    public final int type;
    public final ByteArrayOutputStream output;
    /**
     * Stays -1 until run reads a reply byte. It is -1 again when the request fails, and also when
     * the reply is empty, because read returns -1 at end of stream.
     */
    public int result = -1;
    public InputStream input;
    public HttpConnection connection;

    public NetworkRequest(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    // POSTs the type, the player's name and the body to Scores-URL; the reply's first byte is the result
    public void run() {
        try {
            this.connection = (HttpConnection) Connector.open(GameCanvas.midlet.getAppProperty("Scores-URL"));
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            String name = GameMIDlet.playerName.toString();
            OutputStream out = this.connection.openOutputStream();
            out.write(this.type);
            // The name goes out as one length byte followed by its bytes, the layout readString
            // reads back.
            out.write(name.length());
            out.write(name.getBytes());
            out.write(this.output.toByteArray());
            out.close();
            this.input = this.connection.openInputStream();
            this.result = this.input.read();
        } catch (IOException e) {
            this.result = -1;
        }
    }

    public static String readString(InputStream in) throws IOException {
        byte[] bytes = new byte[in.read()];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) in.read();
        }
        return new String(bytes);
    }

    public static void prepare() {
        String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        int dot = version.indexOf('.');
        // "1.2" gives major 1 and minor 2; a version without a dot, such as "3", gives 3 and 0.
        versionMajor = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
        versionMinor = dot < 0 ? 0 : Integer.parseInt(version.substring(dot + 1));
        deviceId = System.getProperty("microedition.platform");
        sessionId = baseTime;
    }

    public static void setBaseTime(long ms) {
        baseTime = ms;
    }
}

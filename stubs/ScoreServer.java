// A plain stand-in for the game's online score server: JDK HttpServer, everything in memory.
// Run: java stubs/ScoreServer.java PORT
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    static final class Game {
        String name;
        String tag;
        long score;
        long time;
    }

    static final Set<String> names = new HashSet<>();
    static final List<Game> games = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int type = in.readByte();
            String name = readString(in);
            switch (type) {
                case 3:
                    out.writeByte(0);
                    break;
                case 2:
                    register(new String(in.readAllBytes(), "US-ASCII"), out);
                    break;
                case 0:
                    in.readByte();
                    in.readByte();
                    in.readByte();
                    in.readLong();
                    in.readByte();
                    String device = readString(in);
                    long score = in.readLong();
                    if (!names.contains(name)) {
                        out.writeByte(7);
                        break;
                    }
                    Game game = new Game();
                    game.name = name;
                    game.tag = (device + "   ").substring(0, 3);
                    game.score = score;
                    game.time = System.currentTimeMillis();
                    games.add(game);
                    out.writeByte(0);
                    table(1, name, out);
                    break;
                case 1:
                    in.readByte();
                    int mode = in.readByte();
                    out.writeByte(0);
                    table(mode, name, out);
                    break;
                default:
                    out.writeByte(6);
                    out.writeByte(1);
            }
        } catch (IOException e) {
            reply.reset();
            out.writeByte(6);
            out.writeByte(2);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply.toByteArray());
        }
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, "US-ASCII");
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeBytes(s);
    }

    // 0 registered; 3 and a free name like it when taken; 5 when it holds other than letters and digits
    static void register(String name, DataOutputStream out) throws IOException {
        if (!name.matches("[A-Za-z0-9]+")) {
            out.writeByte(5);
            return;
        }
        name = name.toUpperCase();
        if (names.contains(name)) {
            String free = name;
            for (int n = 1; names.contains(free); ++n) {
                free = name.substring(0, Math.min(name.length(), 8 - String.valueOf(n).length())) + n;
            }
            out.writeByte(3);
            writeString(out, free);
            return;
        }
        names.add(name);
        out.writeByte(0);
    }

    // mode 1: each player's best; mode 2: the best games of the last 24 hours; the best five, and the player's own best below them
    static void table(int mode, String name, DataOutputStream out) throws IOException {
        List<Game> ranked = new ArrayList<>();
        long since = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (Game game : games) {
            if (mode == 2 ? game.time >= since : best(game.name) == game) {
                ranked.add(game);
            }
        }
        ranked.sort((a, b) -> Long.compare(b.score, a.score));
        int own = -1;
        for (int i = 0; i < ranked.size() && own < 0; ++i) {
            if (ranked.get(i).name.equals(name)) {
                own = i;
            }
        }
        List<Game> shown = new ArrayList<>(ranked.subList(0, Math.min(5, ranked.size())));
        if (own >= 5) {
            shown.add(ranked.get(own));
        }
        out.writeByte(shown.size());
        out.writeInt(own < 0 ? 0 : own + 2);
        for (Game game : shown) {
            writeString(out, game.name);
            out.writeBytes(game.tag);
            out.writeLong(game.score);
        }
    }

    static Game best(String name) {
        Game best = null;
        for (Game game : games) {
            if (game.name.equals(name) && (best == null || game.score > best.score)) {
                best = game;
            }
        }
        return best;
    }
}

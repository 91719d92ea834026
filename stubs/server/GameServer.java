/*
 * Stand-in for the operator's game server ("Unity" / PCS community server) that Jewel Quest 2 talks to
 * in its online mode (UNITYENTRYPOINT in the JAD; client: ixtetec.ServerLink, HighScoreClient, NetworkTask).
 * The real server cannot be had. This one speaks the same binary protocol over HTTP POST and does the work
 * from what it is sent, keeping everything in memory. JDK only; run it with the single-file launcher:
 *
 *     java stubs/server/GameServer.java PORT        (PORT 0 picks a free port)
 *
 * It prints "listening on http://127.0.0.1:PORT/" and one line per request. GET /stored answers, as plain
 * text, everything it stored (one record a line: "user ID NICKNAME PASSWORD", "score ID SCORE",
 * "rating ID RATING", "recommend ID"), for tests and for a look by hand.
 *
 * Request body: s32 70001, UTF userId, s32 deviceId, s32 gameId, UTF language, s32 requestType,
 * UTF operation, then the operation's arguments. Response (status 200): a header the client skips
 * (s64 server time, s32 70001, UTF operation, s32 0), then the operation's answer:
 *   M7Register      UTF nickname [UTF password, not sent by IPC]  -> s32: >= 0 registered (number of users), or
 *                   -1000 nickname taken by another user (string 68), -1001 invalid nickname: not 3-15 letters,
 *                   digits or '_' (69), -1002 invalid password: not 4-10 characters (70), -1003 this user id
 *                   already has a nickname (71)
 *   LookupUserProp  UTF property -> s32 1 + UTF value ("nickname" registered for the user id), or -40 + UTF ""
 *                   when the user has none, 0 + UTF "" for another property
 *   addHighScore    s32 score, UTF name, UTF personID -> s32 the player's rank (1-based, by best score), UTF ""
 *   getHighScore    s32 category, s32 limit, UTF personId -> s32 status (0, or -1 for an unknown category),
 *                   UTF "highscores", s32 players, s32 mode, s32 last, s32 count, count x (s32 rank, UTF nickname,
 *                   s32 score, UTF userId). Category 0: the top `limit` (mode = the player's rank or 0, last = his
 *                   row or -1); category -1: the player's own row (mode = rank, last = 0, count 1; count 0 if unranked)
 *   M7RateGame      s32 rating -> s32 number of ratings stored, or 0 when the rating is not 1..5
 *   M7RecommendGame -> s32 n, s32 n, n x UTF: the games it recommends (the list it holds)
 * Anything else (wrong version word, unknown operation, short body) gets HTTP 400, which the client takes as a failure.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final String[] RECOMMENDED = { "MahJong Quest", "Jewel Quest 2" };

    static final Map<String, String> nicknames = new LinkedHashMap<>();
    static final Map<String, String> passwords = new LinkedHashMap<>();
    static final Map<String, Integer> best = new LinkedHashMap<>();
    static final List<String> stored = new ArrayList<>();
    static int ratings;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        int code = 200;
        if ("GET".equals(ex.getRequestMethod())) {
            StringBuilder sb = new StringBuilder();
            for (String line : stored) {
                sb.append(line).append('\n');
            }
            answer = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                answer = answer(new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())));
            } catch (IOException e) {
                System.out.println("bad request: " + e);
                answer = new byte[0];
                code = 400;
            }
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 70001) {
            throw new IOException("not protocol 70001");
        }
        String user = in.readUTF();
        in.readInt(); // device id
        in.readInt(); // game id
        in.readUTF(); // language
        in.readInt(); // request type
        String op = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(70001);
        out.writeUTF(op);
        out.writeInt(0);
        String log;
        if (op.equals("M7Register")) {
            String nick = in.readUTF();
            String pass = in.available() > 0 ? in.readUTF() : null;
            int k = register(user, nick, pass);
            out.writeInt(k);
            log = "M7Register " + nick + " -> " + k;
        } else if (op.equals("LookupUserProp")) {
            String prop = in.readUTF();
            String value = prop.equals("nickname") ? nicknames.get(user) : "";
            int k = value == null ? -40 : prop.equals("nickname") ? 1 : 0;
            out.writeInt(k);
            out.writeUTF(value == null ? "" : value);
            log = "LookupUserProp " + prop + " -> " + k + " " + value;
        } else if (op.equals("addHighScore")) {
            int score = in.readInt();
            in.readUTF();
            in.readUTF();
            best.put(user, Math.max(score, best.getOrDefault(user, Integer.MIN_VALUE)));
            stored.add("score " + user + " " + score);
            int rank = rank(user);
            out.writeInt(rank);
            out.writeUTF("");
            log = "addHighScore " + score + " -> rank " + rank;
        } else if (op.equals("getHighScore")) {
            int category = in.readInt();
            int limit = in.readInt();
            in.readUTF();
            List<String> order = ranking();
            int rank = rank(user);
            if (category == 0) {
                List<String> top = order.subList(0, Math.min(Math.max(limit, 0), order.size()));
                out.writeInt(0);
                table(out, order.size(), rank, top.indexOf(user), top);
            } else if (category == -1) {
                out.writeInt(0);
                table(out, order.size(), rank, rank > 0 ? 0 : -1, rank > 0 ? List.of(user) : List.of());
            } else {
                out.writeInt(-1);
            }
            log = "getHighScore " + category + " " + limit + " (" + order.size() + " players)";
        } else if (op.equals("M7RateGame")) {
            int rating = in.readInt();
            int k = 0;
            if (rating >= 1 && rating <= 5) {
                stored.add("rating " + user + " " + rating);
                k = ++ratings;
            }
            out.writeInt(k);
            log = "M7RateGame " + rating + " -> " + k;
        } else if (op.equals("M7RecommendGame")) {
            stored.add("recommend " + user);
            out.writeInt(RECOMMENDED.length);
            out.writeInt(RECOMMENDED.length);
            for (String game : RECOMMENDED) {
                out.writeUTF(game);
            }
            log = "M7RecommendGame -> " + RECOMMENDED.length;
        } else {
            throw new IOException("unknown operation " + op);
        }
        System.out.println(user + ": " + log);
        return bytes.toByteArray();
    }

    static int register(String user, String nick, String pass) {
        if (!nick.matches("[A-Za-z0-9_]{3,15}")) {
            return -1001;
        }
        if (pass != null && (pass.length() < 4 || pass.length() > 10 || pass.contains(" "))) {
            return -1002;
        }
        if (nicknames.containsKey(user)) {
            return -1003;
        }
        for (String taken : nicknames.values()) {
            if (taken.equalsIgnoreCase(nick)) {
                return -1000;
            }
        }
        nicknames.put(user, nick);
        passwords.put(user, pass == null ? "-" : pass);
        stored.add("user " + user + " " + nick + " " + (pass == null ? "-" : pass));
        return nicknames.size();
    }

    /** User ids by best score, highest first (earlier scorer first on a tie). */
    static List<String> ranking() {
        List<String> order = new ArrayList<>(best.keySet());
        order.sort((a, b) -> Integer.compare(best.get(b), best.get(a)));
        return order;
    }

    /** 1-based rank of the user, 0 when he has no score. */
    static int rank(String user) {
        return ranking().indexOf(user) + 1;
    }

    static void table(DataOutputStream out, int players, int mode, int last, List<String> rows) throws IOException {
        out.writeUTF("highscores");
        out.writeInt(players);
        out.writeInt(mode);
        out.writeInt(last);
        out.writeInt(rows.size());
        for (String user : rows) {
            out.writeInt(rank(user));
            out.writeUTF(nicknames.getOrDefault(user, user));
            out.writeInt(best.get(user));
            out.writeUTF(user);
        }
    }
}

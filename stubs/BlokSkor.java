// A plain stand-in for the game's score server (blok_skor.php): scores are kept in memory.
// java stubs/BlokSkor.java <port, 0 = a free one> [version_code apk_url release_notes]: prints the port, ends with its standard input.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class BlokSkor {
    record Skor(String ad, int skor) {}

    public static void main(String[] args) throws Exception {
        List<Skor> skorlar = new ArrayList<>();
        Map<String, Long> gorulen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Oyunlar/blok_skor.php", x -> {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (x.getRequestMethod().equals("POST")) q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            long now = System.currentTimeMillis();
            if (q.containsKey("uid")) gorulen.put(q.get("uid"), now);
            skorlar.sort(Comparator.comparingInt(Skor::skor).reversed());
            Skor best = skorlar.isEmpty() ? new Skor("", 0) : skorlar.get(0);
            switch (q.getOrDefault("islem", "")) {
                case "check_update" -> send(x, "\"version_code\":" + (args.length > 1 ? args[1] : "8") + ",\"apk_url\":" + json(args.length > 2 ? args[2] : "")
                        + ",\"release_notes\":" + json(args.length > 3 ? args[3] : ""));
                case "get" -> send(x, "\"skor\":" + best.skor() + ",\"oyuncu_adi\":" + json(best.ad())
                        + ",\"online\":" + gorulen.values().stream().filter(t -> t > now - 60000).count());
                case "get_top" -> {
                    StringJoiner liste = new StringJoiner(",", "\"liste\":[", "]");
                    skorlar.stream().limit(10).forEach(s -> liste.add("{\"oyuncu_adi\":" + json(s.ad()) + ",\"skor\":" + s.skor() + "}"));
                    send(x, liste.toString());
                }
                case "post" -> {
                    String ad = q.getOrDefault("oyuncu_adi", ""), skor = q.getOrDefault("skor", "");
                    if (ad.isEmpty() || !skor.matches("-?\\d{1,9}")) send(x, null);
                    else { skorlar.add(new Skor(ad, Integer.parseInt(skor))); send(x, ""); }
                }
                default -> send(x, null);
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    // fields == null: 400 {"status":"error"}; else 200 {"status":"success"} with those fields
    static void send(HttpExchange x, String fields) throws IOException {
        byte[] b = ("{\"status\":" + (fields == null ? "\"error\"" : "\"success\"" + (fields.isEmpty() ? "" : "," + fields)) + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(fields == null ? 400 : 200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}

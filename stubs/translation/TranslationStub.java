/*
 * Stand-in for the external translation service that TranslationHelper calls (not part of the app).
 * Run: java stubs/translation/TranslationStub.java <port>   then set "translation_endpoint" to
 * http://127.0.0.1:<port>/translate. It accepts POST {"q": text, "target": lang} and answers
 * {"translatedText": "[lang] ..."}, translating word by word with a tiny built-in Czech/English
 * table and leaving unknown words as they are.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationStub {
    static final String[][] WORDS = {
        {"ahoj", "hello"}, {"dobrý", "good"}, {"den", "day"}, {"děkuji", "thank you"}, {"ano", "yes"},
        {"ne", "no"}, {"zpráva", "message"}, {"přítel", "friend"}, {"jak", "how"}, {"se", "are"},
        {"máš", "you"}, {"dnes", "today"}, {"zítra", "tomorrow"}, {"svět", "world"}, {"kde", "where"}};

    public static void main(String[] args) throws Exception {
        Map<String, String> toEn = new HashMap<>(), toCs = new HashMap<>();
        for (String[] w : WORDS) { toEn.put(w[0], w[1]); toCs.put(w[1], w[0]); }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5005;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String q = field(body, "q"), target = field(body, "target");
            int code = 200;
            String reply;
            if (!"POST".equals(ex.getRequestMethod()) || q == null || target == null) {
                code = 400;
                reply = "{\"error\":\"expected POST {q, target}\"}";
            } else {
                Map<String, String> table = target.equals("en") ? toEn : toCs;
                StringBuilder out = new StringBuilder("[" + target + "] ");
                Matcher words = Pattern.compile("\\p{L}+").matcher(q);
                while (words.find()) {
                    String w = words.group();
                    words.appendReplacement(out, Matcher.quoteReplacement(table.getOrDefault(w.toLowerCase(), w)));
                }
                words.appendTail(out);
                reply = "{\"translatedText\":\"" + out.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("Translation stand-in listening on 127.0.0.1:" + port);
    }

    // Reads one string field from a flat JSON object (handles \" and \\ escapes).
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }
}

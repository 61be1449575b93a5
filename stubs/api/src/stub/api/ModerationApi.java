/*
 * STAND-IN for the moderation API, which can't be had here; see the class comment.
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.json.JsonWriter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the moderation API, which can't be had here: a small HTTP(S) server on 127.0.0.1
 * with the three endpoints the client calls. Verdicts are computed from the text with the term
 * list in terms.json: each hit's severity picks the decision (flag, review, censor, delete),
 * deletes count strikes per author (2nd: mute, 3rd: ban), and hits in a deferred category wait
 * for a simulated LLM arbiter.
 *
 * <pre>
 * java -cp target/stubs/api:target/classes stub.api.ModerationApi PORT API_KEY PROJECT_ID
 *      [--delay-ms N] [--mute-seconds N] [--llm-ms N] [--https KEYSTORE.p12 PASSWORD]
 * </pre>
 */
public final class ModerationApi {
    private final String apiKey;
    private final String projectId;
    private final long delayMillis;
    private final long muteSeconds;
    private final long llmMillis;
    private final JsonValue terms = load();
    private final Map<String, Integer> strikes = new ConcurrentHashMap<>();
    private final Map<String, Deferred> deferred = new ConcurrentHashMap<>();

    /** A submission waiting for the simulated LLM arbiter, which decides at decideAt. */
    private static final class Deferred {
        final String text;
        final String author;
        final boolean dryRun;
        final long decideAt;
        JsonValue verdict;

        Deferred(String text, String author, boolean dryRun, long decideAt) {
            this.text = text;
            this.author = author;
            this.dryRun = dryRun;
            this.decideAt = decideAt;
        }
    }

    ModerationApi(String apiKey, String projectId, long delayMillis, long muteSeconds, long llmMillis) {
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.delayMillis = delayMillis;
        this.muteSeconds = muteSeconds;
        this.llmMillis = llmMillis;
    }

    public static void main(String[] args) throws Exception {
        long delay = 0, mute = 60, llm = 500;
        String keystore = null, password = null;
        for (int i = 3; i < args.length; i++) {
            switch (args[i]) {
                case "--delay-ms": delay = Long.parseLong(args[++i]); break;
                case "--mute-seconds": mute = Long.parseLong(args[++i]); break;
                case "--llm-ms": llm = Long.parseLong(args[++i]); break;
                case "--https": keystore = args[++i]; password = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ModerationApi api = new ModerationApi(args[1], args[2], delay, mute, llm);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        HttpServer server;
        if (keystore != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(keystore)) {
                store.load(input, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("moderation API stand-in listening on " + (keystore != null ? "https" : "http")
                + "://127.0.0.1:" + server.getAddress().getPort());
    }

    private static JsonValue load() {
        try (InputStream input = ModerationApi.class.getResourceAsStream("/terms.json")) {
            return JsonParser.parse(AutomodConfig.readAll(input));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonValue response;
        long budget = 0;
        try {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                response = error("invalid_api_key", "unknown API key");
            } else if (path.startsWith("/v1/verdicts/")) {
                response = poll(path.substring("/v1/verdicts/".length()));
                if (response == null) {
                    status = 404;
                    response = error("not_found", "no such event");
                }
            } else {
                JsonValue body = JsonParser.parse(AutomodConfig.readAll(exchange.getRequestBody()));
                if (!projectId.equals(body.get("project_id").asString(""))) {
                    status = 404;
                    response = error("project_not_found", "unknown project");
                } else if (path.equals("/v1/moderate")) {
                    budget = body.get("max_latency_ms").asLong(0);
                    response = moderate(body);
                } else if (path.equals("/v1/moderate/batch")) {
                    List<JsonValue> verdicts = new ArrayList<>();
                    for (JsonValue item : body.get("items").asArray()) {
                        verdicts.add(moderate(item).get("verdict"));
                    }
                    response = object("verdicts", JsonValue.array(verdicts));
                } else {
                    status = 404;
                    response = error("not_found", "no such endpoint");
                }
                Thread.sleep(delayMillis);
            }
        } catch (RuntimeException | InterruptedException e) {
            status = 400;
            response = error("bad_request", String.valueOf(e.getMessage()));
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + " "
                + response.get("verdict").get("decision").asString("") + (budget > 0 ? " max_latency_ms=" + budget : ""));
        byte[] bytes = JsonWriter.write(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One submission: its verdict, or a pending one when a hit falls in a deferred category. */
    private JsonValue moderate(JsonValue request) {
        String text = request.get("text").asString("");
        String author = request.get("context").get("author").get("id").asString("");
        boolean dryRun = request.get("dry_run").asBoolean(false);
        JsonValue verdict = verdict(text, author, !dryRun, "ml");
        String event = UUID.randomUUID().toString();
        boolean pending = "llm_deferred".equals(verdict.get("reason_code").asString(""));
        if (pending) deferred.put(event, new Deferred(text, author, dryRun, System.currentTimeMillis() + llmMillis));
        Map<String, JsonValue> out = new LinkedHashMap<>();
        out.put("verdict", verdict);
        out.put("dry_run", JsonValue.of(dryRun));
        out.put("shadow", JsonValue.of(false));
        out.put("pending_llm", JsonValue.of(pending));
        out.put("event_id", JsonValue.of(event));
        return JsonValue.object(out);
    }

    /** A deferred event: still pending until its decision time, then the arbiter's verdict. */
    private JsonValue poll(String event) {
        Deferred entry = deferred.get(event);
        if (entry == null) return null;
        if (System.currentTimeMillis() < entry.decideAt) return object("verdict", deferredVerdict());
        // Decided once; later polls see the same verdict.
        synchronized (entry) {
            if (entry.verdict == null) entry.verdict = verdict(entry.text, entry.author, !entry.dryRun, "llm_arbiter");
            return object("verdict", entry.verdict);
        }
    }

    private static JsonValue deferredVerdict() {
        Map<String, JsonValue> v = new LinkedHashMap<>();
        v.put("decision", JsonValue.of("review"));
        v.put("reason_code", JsonValue.of("llm_deferred"));
        v.put("decided_by", JsonValue.of("ml"));
        return JsonValue.object(v);
    }

    private JsonValue verdict(String text, String author, boolean countStrikes, String decidedBy) {
        List<JsonValue> hits = new ArrayList<>();
        List<JsonValue> spans = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        char[] masked = text.toCharArray();
        double max = 0;
        String top = null;
        int index = 0;
        for (JsonValue term : terms.get("terms").asArray()) {
            String word = term.get("term").asString("");
            String category = term.get("category").asString("");
            double severity = term.get("severity").asDouble(0);
            for (int at = 0; at + word.length() <= text.length(); at++) {
                if (!text.regionMatches(true, at, word, 0, word.length())) continue;
                JsonValue span = object("start", JsonValue.of(at), "end", JsonValue.of(at + word.length()));
                Map<String, JsonValue> hit = new LinkedHashMap<>();
                hit.put("rule_id", JsonValue.of("term_" + index));
                hit.put("category", JsonValue.of(category));
                hit.put("term", JsonValue.of(word));
                hit.put("span", span);
                hit.put("severity", JsonValue.of(severity));
                hits.add(JsonValue.object(hit));
                spans.add(span);
                if (!categories.contains(category)) categories.add(category);
                for (int i = at; i < at + word.length(); i++) {
                    if (!Character.isWhitespace(masked[i])) masked[i] = '*';
                }
                if (severity > max) {
                    max = severity;
                    top = category;
                }
            }
            index++;
        }
        String decision = max >= 0.9 ? "delete" : max >= 0.6 ? "censor" : max >= 0.4 ? "review" : max > 0 ? "flag" : "allow";
        // The first look at a hit in a deferred category leaves the decision to the arbiter.
        if (decidedBy.equals("ml") && terms.get("deferred_categories").asStringList().contains(top)) return deferredVerdict();
        Map<String, JsonValue> v = new LinkedHashMap<>();
        if (decision.equals("delete") && countStrikes) {
            int strike = strikes.merge(author, 1, Integer::sum);
            if (strike >= 2) {
                decision = strike == 2 ? "mute" : "ban";
                v.put("sanction", object("action", JsonValue.of(decision),
                        "duration_seconds", JsonValue.of(strike == 2 ? muteSeconds : 0), "strike", JsonValue.of(strike)));
            }
        }
        v.put("id", JsonValue.of(UUID.randomUUID().toString()));
        v.put("decision", JsonValue.of(decision));
        v.put("violation", JsonValue.of(!decision.equals("allow")));
        List<JsonValue> codes = new ArrayList<>();
        for (String category : categories) codes.add(JsonValue.of(category));
        v.put("categories", JsonValue.array(codes));
        v.put("top_category", JsonValue.of(top));
        v.put("severity", JsonValue.of(max));
        v.put("confidence", JsonValue.of(0.9));
        v.put("hits", JsonValue.array(hits));
        if (!hits.isEmpty()) {
            v.put("masked_text", JsonValue.of(new String(masked)));
            v.put("mask_spans", JsonValue.array(spans));
        }
        v.put("reason_code", JsonValue.of(hits.isEmpty() ? "clean" : "term_match"));
        if (top != null) v.put("reason_public", terms.get("reasons").get(top));
        v.put("decided_by", JsonValue.of(decidedBy));
        v.put("policy_id", JsonValue.of(projectId));
        return JsonValue.object(v);
    }

    private static JsonValue error(String code, String message) {
        return object("error", object("code", JsonValue.of(code), "message", JsonValue.of(message)));
    }

    private static JsonValue object(Object... pairs) {
        Map<String, JsonValue> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], (JsonValue) pairs[i + 1]);
        return JsonValue.object(map);
    }
}

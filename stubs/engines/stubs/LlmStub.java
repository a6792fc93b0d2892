/*
 * Stand-in for the OpenAI-compatible LLM service, which is not reachable from these machines.
 * The README's start command and the tests use it in place of the real gateway
 * (application.properties points the keyless model at http://127.0.0.1:8089/v1; no key is checked).
 *
 * Run:   java stubs/engines/stubs/LlmStub.java [port]      (default 8089, binds 127.0.0.1)
 * Tests: LlmStub stub = LlmStub.start(0); ... stub.port() ... stub.stop();
 *
 * Serves POST /v1/chat/completions (and /chat/completions), with "stream" true (SSE
 * chat.completion.chunk events, then "data: [DONE]") or false (one chat.completion object).
 * The answer is derived from the request only:
 *  - last message role "user" whose text names an offered tool (tools[].function.name):
 *    a call to that tool, arguments = the first JSON object {...} in the text, else {};
 *  - last message role "tool": text naming the tool (found via the assistant tool_calls id that
 *    equals tool_call_id, else the message's "name") and quoting its output;
 *  - anything else: text echoing the last message.
 * Uses the JDK alone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class LlmStub {

    private static final int PIECE = 12; // code points per streamed piece

    private final HttpServer server;
    private final ExecutorService pool;
    private final AtomicLong seq = new AtomicLong();
    private volatile String lastRequest;

    private LlmStub(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8089;
        LlmStub stub = start(port);
        System.out.println("LLM stub listening on " + stub.baseUrl());
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static LlmStub start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "llm-stub");
                t.setDaemon(true);
                return t;
            });
            LlmStub stub = new LlmStub(server, pool);
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL as the client expects it (without /chat/completions). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    /** Raw body of the last chat request, or null. */
    public String lastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (!path.equals("/v1/chat/completions") && !path.equals("/chat/completions")) {
                sendJson(ex, 404, error("Unknown path " + path, "not_found"));
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                sendJson(ex, 405, error("Use POST", "invalid_request_error"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = body;
            Object parsed;
            try {
                parsed = Json.parse(body);
            } catch (RuntimeException e) {
                sendJson(ex, 400, error("Request body is not valid JSON: " + e.getMessage(), "invalid_request_error"));
                return;
            }
            if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("messages") instanceof List)
                    || ((List<?>) ((Map<?, ?>) parsed).get("messages")).isEmpty()) {
                sendJson(ex, 400, error("'messages' must be a non-empty array", "invalid_request_error"));
                return;
            }
            Map<?, ?> req = (Map<?, ?>) parsed;
            Answer answer = answer(req);
            // The model field is echoed back, or "stub-model" is used when it is absent or not a
            // string. The real service rejects a chat request that names no model and reports the
            // model it actually used.
            String model = req.get("model") instanceof String ? (String) req.get("model") : "stub-model";
            String id = "chatcmpl-stub-" + seq.incrementAndGet();
            long created = System.currentTimeMillis() / 1000;
            // Only "stream" is read here. stream_options is ignored, so include_usage never adds
            // the final usage chunk that the real service sends before [DONE].
            if (Boolean.TRUE.equals(req.get("stream"))) {
                stream(ex, answer, id, model, created);
            } else {
                sendJson(ex, 200, completion(answer, id, model, created));
            }
        } catch (IOException e) {
            // client went away
        } catch (RuntimeException e) {
            try {
                sendJson(ex, 500, error("Stub failure: " + e, "server_error"));
            } catch (IOException | RuntimeException ignore) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> error(String message, String type) {
        return map("error", map("message", message, "type", type));
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        // one member a line, as OpenAI prints its answers (SSE chunks stay on one line)
        byte[] bytes = Json.write(value, "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, Object> completion(Answer a, String id, String model, long created) {
        Map<String, Object> message = map("role", "assistant", "content", a.text);
        if (a.toolName != null) {
            message.put("tool_calls", List.of(map("id", a.callId, "type", "function",
                    "function", map("name", a.toolName, "arguments", a.arguments))));
        }
        // Each reply has exactly one choice with index 0, whatever "n" asks for. max_tokens and
        // temperature are not applied, so finish_reason is only ever "stop" or "tool_calls", never
        // "length". Usage is always zero, whereas the real service reports counted prompt and
        // completion tokens.
        return map("id", id, "object", "chat.completion", "created", created, "model", model,
                "choices", List.of(map("index", 0, "message", message, "logprobs", null,
                        "finish_reason", a.toolName != null ? "tool_calls" : "stop")),
                "usage", map("prompt_tokens", 0, "completion_tokens", 0, "total_tokens", 0));
    }

    private static void stream(HttpExchange ex, Answer a, String id, String model, long created) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            send(os, chunk(id, model, created, map("role", "assistant", "content", ""), null));
            if (a.toolName == null) {
                // Content and tool arguments are streamed in fixed pieces of PIECE code points.
                // The real service streams token by token, so piece sizes there vary.
                for (String piece : pieces(a.text)) {
                    send(os, chunk(id, model, created, map("content", piece), null));
                }
            } else {
                send(os, chunk(id, model, created, map("tool_calls", List.of(map("index", 0, "id", a.callId,
                        "type", "function", "function", map("name", a.toolName, "arguments", "")))), null));
                for (String piece : pieces(a.arguments)) {
                    send(os, chunk(id, model, created, map("tool_calls", List.of(map("index", 0,
                            "function", map("arguments", piece)))), null));
                }
            }
            send(os, chunk(id, model, created, map(), a.toolName != null ? "tool_calls" : "stop"));
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
    }

    private static Map<String, Object> chunk(String id, String model, long created, Map<String, Object> delta,
                                             String finish) {
        return map("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
                "choices", List.of(map("index", 0, "delta", delta, "logprobs", null, "finish_reason", finish)));
    }

    private static void send(OutputStream os, Object event) throws IOException {
        os.write(("data: " + Json.write(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    /** Splits text into pieces of PIECE code points (never inside a surrogate pair). */
    private static List<String> pieces(String s) {
        List<String> out = new ArrayList<>();
        int start = 0;
        while (start < s.length()) {
            int end = s.offsetByCodePoints(start, Math.min(PIECE, s.codePointCount(start, s.length())));
            out.add(s.substring(start, end));
            start = end;
        }
        return out;
    }

    // ------------------------------------------------------------------ the rule

    private static final class Answer {
        String text;        // content (null for a tool call)
        String toolName;    // set for a tool call
        String callId;
        String arguments;
    }

    private Answer answer(Map<?, ?> req) {
        List<?> messages = (List<?>) req.get("messages");
        Map<?, ?> last = messages.get(messages.size() - 1) instanceof Map
                ? (Map<?, ?>) messages.get(messages.size() - 1) : Collections.emptyMap();
        String role = String.valueOf(last.get("role"));
        String text = text(last.get("content"));
        Answer a = new Answer();
        // Whether to call a tool depends only on the user text naming an offered tool. tool_choice
        // is ignored: "none" does not stop a call, "required" or a named function does not force
        // one, and at most one tool call is ever returned, unlike the real service, which may
        // return several parallel calls.
        if ("user".equals(role)) {
            String tool = namedTool(text, req.get("tools"));
            if (tool != null) {
                a.toolName = tool;
                a.callId = "call_stub_" + seq.incrementAndGet();
                a.arguments = firstObject(text);
                return a;
            }
            a.text = "You said: " + text;
        } else if ("tool".equals(role)) {
            String name = toolNameFor(messages, last);
            a.text = (name == null ? "The tool" : "Tool " + name) + " returned: " + text;
        } else {
            // Any other role, including one the real service would reject with a 400, is accepted
            // and echoed here. Only a non-empty messages array is required by the check in handle.
            a.text = "Last " + role + " message: " + text;
        }
        return a;
    }

    /** Content as plain text: a string, or the text parts of a content array. */
    private static String text(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        StringBuilder sb = new StringBuilder();
        if (content instanceof List) {
            for (Object part : (List<?>) content) {
                if (part instanceof Map && ((Map<?, ?>) part).get("text") instanceof String) {
                    sb.append((String) ((Map<?, ?>) part).get("text"));
                }
            }
        }
        return sb.toString();
    }

    /** The offered tool named earliest in the text (longest name wins at the same spot). */
    private static String namedTool(String text, Object tools) {
        if (!(tools instanceof List)) {
            return null;
        }
        String best = null;
        int bestAt = Integer.MAX_VALUE;
        for (Object t : (List<?>) tools) {
            Object fn = t instanceof Map ? ((Map<?, ?>) t).get("function") : null;
            Object name = fn instanceof Map ? ((Map<?, ?>) fn).get("name") : null;
            if (!(name instanceof String) || ((String) name).isEmpty()) {
                continue;
            }
            String n = (String) name;
            for (int at = text.indexOf(n); at >= 0; at = text.indexOf(n, at + 1)) {
                boolean whole = (at == 0 || !isWordChar(text.charAt(at - 1)))
                        && (at + n.length() == text.length() || !isWordChar(text.charAt(at + n.length())));
                if (whole) {
                    if (at < bestAt || (at == bestAt && n.length() > best.length())) {
                        best = n;
                        bestAt = at;
                    }
                    break;
                }
            }
        }
        return best;
    }

    private static boolean isWordChar(char c) {
        return c == '_' || c == '-' || (c < 128 && Character.isLetterOrDigit(c));
    }

    /** The first substring that parses as a JSON object, else "{}". */
    private static String firstObject(String text) {
        for (int at = text.indexOf('{'); at >= 0; at = text.indexOf('{', at + 1)) {
            Json p = new Json(text, at);
            try {
                p.value();
                return text.substring(at, p.i);
            } catch (RuntimeException ignore) {
                // not an object here, try the next brace
            }
        }
        return "{}";
    }

    /** Tool name for a tool message: assistant tool_calls id == tool_call_id, else its "name". */
    private static String toolNameFor(List<?> messages, Map<?, ?> toolMsg) {
        Object callId = toolMsg.get("tool_call_id");
        for (int k = messages.size() - 2; k >= 0 && callId != null; k--) {
            Object m = messages.get(k);
            Object calls = m instanceof Map && "assistant".equals(((Map<?, ?>) m).get("role"))
                    ? ((Map<?, ?>) m).get("tool_calls") : null;
            if (!(calls instanceof List)) {
                continue;
            }
            for (Object c : (List<?>) calls) {
                if (c instanceof Map && callId.equals(((Map<?, ?>) c).get("id"))) {
                    Object fn = ((Map<?, ?>) c).get("function");
                    Object name = fn instanceof Map ? ((Map<?, ?>) fn).get("name") : null;
                    if (name instanceof String) {
                        return (String) name;
                    }
                }
            }
        }
        Object name = toolMsg.get("name");
        return name instanceof String && !((String) name).isEmpty() ? (String) name : null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    // ------------------------------------------------------------------ JSON

    /** Minimal strict JSON reader (Map/List/String/Number/Boolean/null) and writer. */
    static final class Json {
        final String s;
        int i;

        Json(String s, int i) {
            this.s = s;
            this.i = i;
        }

        static Object parse(String s) {
            Json p = new Json(s, 0);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) {
                throw p.fail("trailing characters");
            }
            return v;
        }

        RuntimeException fail(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }

        void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        char peek() {
            if (i >= s.length()) {
                throw fail("unexpected end");
            }
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) {
                throw fail("expected '" + c + "'");
            }
            i++;
        }

        Object value() {
            char c = peek();
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    ws();
                    if (peek() == '}') {
                        i++;
                        return m;
                    }
                    while (true) {
                        ws();
                        String k = string();
                        ws();
                        expect(':');
                        ws();
                        m.put(k, value());
                        ws();
                        if (peek() == ',') {
                            i++;
                        } else {
                            expect('}');
                            return m;
                        }
                    }
                }
                case '[': {
                    i++;
                    List<Object> l = new ArrayList<>();
                    ws();
                    if (peek() == ']') {
                        i++;
                        return l;
                    }
                    while (true) {
                        ws();
                        l.add(value());
                        ws();
                        if (peek() == ',') {
                            i++;
                        } else {
                            expect(']');
                            return l;
                        }
                    }
                }
                case '"':
                    return string();
                case 't':
                    return literal("true", Boolean.TRUE);
                case 'f':
                    return literal("false", Boolean.FALSE);
                case 'n':
                    return literal("null", null);
                default:
                    return number();
            }
        }

        Object literal(String word, Object v) {
            if (!s.startsWith(word, i)) {
                throw fail("bad literal");
            }
            i += word.length();
            return v;
        }

        Object number() {
            int start = i;
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
            }
            if (i < s.length() && s.charAt(i) == '0') {
                i++;
            } else if (!digits()) {
                throw fail("bad value");
            }
            boolean integral = true;
            if (i < s.length() && s.charAt(i) == '.') {
                i++;
                integral = false;
                if (!digits()) {
                    throw fail("bad fraction");
                }
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                integral = false;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                    i++;
                }
                if (!digits()) {
                    throw fail("bad exponent");
                }
            }
            String t = s.substring(start, i);
            if (integral) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException big) {
                    return Double.parseDouble(t);
                }
            }
            return Double.parseDouble(t);
        }

        boolean digits() {
            int start = i;
            while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                i++;
            }
            return i > start;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    throw fail("control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = peek();
                i++;
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw fail("bad \\u escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw fail("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default:
                        throw fail("bad escape");
                }
            }
        }

        static String write(Object v) {
            return write(v, "");
        }

        static String write(Object v, String newline) {
            StringBuilder sb = new StringBuilder();
            write(v, sb, newline);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb, String nl) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote((String) v, sb);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{').append(nl);
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',').append(nl);
                    }
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb, nl);
                }
                sb.append(nl).append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb, nl);
                }
                sb.append(']');
            } else {
                quote(v.toString(), sb);
            }
        }

        private static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}

/*
 * Sends chat-completion requests to an OpenAI-compatible endpoint derived from an AiModel and
 * turns the reply into an LlmResult. chat() builds one JSON body. It then either reads server-sent
 * events through streamPost, forwarding each text delta to the caller's listener and merging
 * tool-call fragments, or posts once through jsonPost and parse. If the streaming attempt throws
 * LlmException, the same body is resent with streaming off. Both paths share open() for the
 * connection, and friendly() and truncate() for error text. Network and protocol errors surface as
 * LlmException.
 */
package com.solbedex.dockermanagement.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * OpenAI 兼容协议的模型调用客户端
 * <p>
 * 仅需切换 baseUrl/apiKey/model 即可对接不同网关。
 * 支持流式（SSE）与非流式两种输出，并将流式 delta 中的 tool_calls 分片合并为完整工具调用。
 */
@Component
public class LlmClient {

    private static final Logger log = LoggerFactory.getLogger(LlmClient.class);

    @Value("${ai.max-tokens:4096}")
    private int maxTokens;

    @Value("${ai.temperature:0.3}")
    private double temperature;

    /**
     * Both timeouts are in milliseconds as handed to HttpURLConnection. The read timeout limits
     * each blocking read, not the whole streamed reply.
     */
    @Value("${ai.connect-timeout:10000}")
    private int connectTimeout;

    @Value("${ai.read-timeout:120000}")
    private int readTimeout;

    /**
     * 是否优先使用流式输出
     */
    @Value("${ai.stream:true}")
    private boolean streamEnabled;

    /**
     * 调用模型，流式时增量文本经 listener 实时推送
     *
     * @param model    目标模型
     * @param messages 对话消息（含 system/user/assistant/tool）
     * @param tools    工具定义列表，可为 null 表示不带工具
     * @param listener 流式增量回调，可为 null（纯非流式）
     */
    public LlmResult chat(AiModel model, List<JSONObject> messages, List<JSONObject> tools, StreamListener listener) {
        // This check runs before any network work. A keyless model passes even with an empty key.
        if (!model.configured()) {
            throw new LlmException("模型[" + model.getName() + "]未配置API密钥，请设置对应环境变量或 AI_API_KEY");
        }
        // Streaming is requested only when it is enabled and a listener exists. Otherwise the body
        // carries stream=false and the single-response path is used.
        JSONObject body = buildBody(model, messages, tools, streamEnabled && listener != null);
        if (streamEnabled && listener != null) {
            // A one-element array lets the lambda record that at least one piece reached the
            // listener, because a lambda cannot reassign a captured local.
            boolean[] pushed = {false};
            try {
                return streamPost(model, body, text -> {
                    pushed[0] = true;
                    listener.onContent(text);
                });
            } catch (LlmException streamEx) {
                // Any stream failure triggers this fallback: connection error, non-200 status, an
                // error chunk, or a read error. The body is reused with stream flipped to false.
                // If the retry also fails, its LlmException propagates to the caller. If pieces
                // were already pushed, the listener has seen a partial answer, while the returned
                // result holds the full retried one.
                log.warn("流式调用失败，降级为非流式: {}", streamEx.getMessage());
                body.put("stream", false);
                LlmResult result = jsonPost(model, body);
                // 已推送过片段时不再整段重推（完整内容随结果返回）
                if (!pushed[0] && result.getContent() != null && !result.getContent().isEmpty()) {
                    listener.onContent(result.getContent());
                }
                return result;
            }
        }
        return jsonPost(model, body);
    }

    private JSONObject buildBody(AiModel model, List<JSONObject> messages, List<JSONObject> tools, boolean useStream) {
        // An ordered object keeps the fields in insertion order when serialized.
        JSONObject body = new JSONObject(true);
        body.put("model", model.getName());
        body.put("messages", messages);
        body.put("max_tokens", maxTokens);
        body.put("temperature", temperature);
        body.put("stream", useStream);
        // An empty tool list is treated like null, so tool_choice is only sent alongside tools.
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
            body.put("tool_choice", "auto");
        }
        return body;
    }

    private LlmResult jsonPost(AiModel model, JSONObject body) {
        String text;
        try {
            HttpURLConnection conn = open(model, body, false);
            int status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream. Any status other than
            // 200 still raises, with the body cut to 300 characters.
            text = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (status != 200) {
                throw new LlmException("模型服务返回 HTTP " + status + ": " + truncate(text, 300));
            }
        } catch (LlmException e) {
            throw e;
        } catch (Exception e) {
            throw new LlmException(friendly(e), e);
        }
        return parse(text);
    }

    private LlmResult parse(String text) {
        JSONObject json;
        try {
            json = JSON.parseObject(text);
        } catch (Exception e) {
            throw new LlmException("模型服务返回内容无法解析: " + truncate(text, 200));
        }
        if (json == null) {
            throw new LlmException("模型服务返回空响应");
        }
        // An error object wins even if choices are also present. Its message is used, or the raw
        // text when the message is absent.
        if (json.getJSONObject("error") != null) {
            JSONObject err = json.getJSONObject("error");
            String msg = err.getString("message");
            throw new LlmException("模型服务返回错误: " + (msg == null ? truncate(text, 200) : msg));
        }
        JSONArray choices = json.getJSONArray("choices");
        if (choices == null || choices.isEmpty()) {
            throw new LlmException("模型服务返回缺少choices: " + truncate(text, 200));
        }
        // Only the first choice is read. A null content becomes "", and tool_calls is passed
        // through unchanged and may be null.
        JSONObject choice = choices.getJSONObject(0);
        JSONObject msg = choice.getJSONObject("message");
        if (msg == null) {
            throw new LlmException("模型服务返回缺少message: " + truncate(text, 200));
        }
        LlmResult result = new LlmResult();
        String content = msg.getString("content");
        result.setContent(content == null ? "" : content);
        result.setToolCalls(msg.getJSONArray("tool_calls"));
        result.setFinishReason(choice.getString("finish_reason"));
        return result;
    }

    private LlmResult streamPost(AiModel model, JSONObject body, StreamListener listener) {
        HttpURLConnection conn;
        try {
            conn = open(model, body, true);
            int status = conn.getResponseCode();
            if (status != 200) {
                String err = readAll(conn.getErrorStream());
                throw new LlmException("模型服务返回 HTTP " + status + ": " + truncate(err, 300));
            }
        } catch (LlmException e) {
            throw e;
        } catch (Exception e) {
            throw new LlmException(friendly(e), e);
        }
        StringBuilder content = new StringBuilder();
        // The map is keyed by tool-call index, and a TreeMap yields the finished calls in
        // ascending index order whatever order the fragments arrived in.
        Map<Integer, JSONObject> toolAcc = new TreeMap<>();
        String finishReason = null;
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Non-data lines are skipped, including blank event separators, comments and
                // event: fields.
                if (line.isEmpty() || !line.startsWith("data:")) {
                    continue;
                }
                // substring(5) drops the "data:" prefix and trim removes the optional space, so
                // "data: {...}" becomes "{...}".
                String data = line.substring(5).trim();
                // The [DONE] sentinel ends reading even if the server keeps the connection open.
                if ("[DONE]".equals(data)) {
                    break;
                }
                JSONObject chunk;
                try {
                    chunk = JSON.parseObject(data);
                } catch (Exception e) {
                    // A malformed chunk is ignored rather than aborting the stream.
                    continue;
                }
                if (chunk == null) {
                    continue;
                }
                if (chunk.getJSONObject("error") != null) {
                    JSONObject err = chunk.getJSONObject("error");
                    // An error chunk aborts the stream, and chat() then retries without streaming.
                    throw new LlmException("模型服务返回错误: " + err.getString("message"));
                }
                JSONArray choices = chunk.getJSONArray("choices");
                if (choices == null || choices.isEmpty()) {
                    continue;
                }
                JSONObject choice = choices.getJSONObject(0);
                // The last non-empty finish_reason seen wins.
                String fr = choice.getString("finish_reason");
                if (fr != null && !fr.isEmpty()) {
                    finishReason = fr;
                }
                JSONObject delta = choice.getJSONObject("delta");
                if (delta == null) {
                    continue;
                }
                String piece = delta.getString("content");
                if (piece != null && !piece.isEmpty()) {
                    content.append(piece);
                    try {
                        // A failing listener is logged and ignored so that one bad callback does
                        // not abort the stream or trigger the fallback.
                        listener.onContent(piece);
                    } catch (Exception ex) {
                        log.warn("流式回调异常", ex);
                    }
                }
                // Called for every delta, so the arguments of each tool call grow across chunks.
                mergeToolCalls(delta.getJSONArray("tool_calls"), toolAcc);
            }
        } catch (IOException e) {
            throw new LlmException("读取模型流式响应失败: " + friendly(e), e);
        }
        LlmResult result = new LlmResult();
        result.setContent(content.toString());
        result.setFinishReason(finishReason);
        // Accumulated calls that never received a function name are dropped, and a call with no
        // arguments gets "{}". If none survive, setToolCalls is not called. Example: index 0
        // receives name "ls" with arguments "", then "{\"p\"", then ":1}", and ends with arguments
        // {"p":1}.
        if (!toolAcc.isEmpty()) {
            JSONArray tcs = new JSONArray();
            for (JSONObject tc : toolAcc.values()) {
                JSONObject f = tc.getJSONObject("function");
                if (f == null || f.getString("name") == null) {
                    continue;
                }
                if (f.getString("arguments") == null) {
                    f.put("arguments", "{}");
                }
                tcs.add(tc);
            }
            if (!tcs.isEmpty()) {
                result.setToolCalls(tcs);
            }
        }
        return result;
    }

    /**
     * 将流式 delta 中的 tool_calls 分片按 index 合并到同一个完整对象
     */
    private void mergeToolCalls(JSONArray deltas, Map<Integer, JSONObject> acc) {
        if (deltas == null) {
            return;
        }
        for (int i = 0; i < deltas.size(); i++) {
            JSONObject tc = deltas.getJSONObject(i);
            if (tc == null) {
                continue;
            }
            Integer index = tc.getInteger("index");
            // A fragment without an index falls back to its position inside this delta array.
            int key = index == null ? i : index;
            JSONObject cur = acc.get(key);
            if (cur == null) {
                cur = new JSONObject(true);
                // A placeholder id "call_<key>" stands in until a fragment supplies a real,
                // non-empty id.
                cur.put("id", "call_" + key);
                cur.put("type", "function");
                cur.put("function", new JSONObject(true));
                acc.put(key, cur);
            }
            String id = tc.getString("id");
            if (id != null && !id.isEmpty()) {
                cur.put("id", id);
            }
            JSONObject fn = tc.getJSONObject("function");
            if (fn != null) {
                JSONObject curFn = cur.getJSONObject("function");
                String name = fn.getString("name");
                if (name != null && !name.isEmpty()) {
                    // The name is overwritten by each later non-empty name.
                    curFn.put("name", name);
                }
                String args = fn.getString("arguments");
                if (args != null) {
                    Object prev = curFn.get("arguments");
                    // Argument text is concatenated in arrival order. An empty string still starts
                    // the value, so a call can end with arguments "" that streamPost keeps.
                    curFn.put("arguments", prev == null ? args : prev.toString() + args);
                }
            }
        }
    }

    private HttpURLConnection open(AiModel model, JSONObject body, boolean useStream) throws IOException {
        // The path is appended directly, which relies on the registry having stripped trailing
        // slashes from the base URL.
        URL url = new URL(model.getBaseUrl() + "/chat/completions");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", useStream ? "text/event-stream" : "application/json");
        String key = model.getApiKey();
        // No Authorization header is sent when the key is blank, which is how keyless models are
        // called.
        if (key != null && !key.trim().isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + key.trim());
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode must be set before getOutputStream. The body is fully written and the
        // output stream closed before the caller reads the status.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }
        return conn;
    }

    private String readAll(InputStream in) {
        // A null stream, such as a missing error body, yields "".
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // Line breaks are normalized to '\n', with one after the last line. An IOException
            // stops reading and keeps what was already gathered.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ignore) {
            // 已尽力读取
        }
        return sb.toString();
    }

    /**
     * 把底层网络/协议异常转换为对用户友好的错误信息
     */
    public static String friendly(Throwable e) {
        // Checks run in order on the lowercased message or class name: auth, not-found, timeout,
        // connection. For example, "Read timed out" maps to the timeout text. Any IOException not
        // matched earlier, such as UnknownHostException, falls into the connection branch.
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        String low = msg.toLowerCase();
        if (low.contains("401") || low.contains("unauthorized")) {
            return "模型服务认证失败，请检查 AI_API_KEY 是否正确";
        }
        if (low.contains("404") || low.contains("not found")) {
            return "模型服务地址不存在，请检查 AI_BASE_URL 配置";
        }
        if (low.contains("timeout") || low.contains("timed out")) {
            return "模型服务响应超时，请稍后重试";
        }
        if (low.contains("unknownhost") || low.contains("connection refused")
                || low.contains("connection reset") || e instanceof IOException) {
            return "无法连接模型服务，请检查网络与 AI_BASE_URL 配置: " + truncate(msg, 200);
        }
        if (e instanceof LlmException) {
            return msg;
        }
        return truncate(msg, 300);
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // A 350-character string with max 300 becomes its first 300 characters plus the truncation
        // marker. Null becomes "".
        return s.length() <= max ? s : s.substring(0, max) + "...(截断)";
    }

    /**
     * 流式增量回调，每次 content 片段实时传入
     */
    public interface StreamListener {
        /**
         * Called on the calling thread for each non-empty streamed piece. In the fallback it is
         * called once with the whole content, but only if nothing was streamed before.
         */
        void onContent(String text);
    }
}

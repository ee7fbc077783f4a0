/*
 * Sends blocking GET and POST requests with OkHttp against a fixed base URL and returns the
 * response body as a string. Each call reads the token once from the TokenProvider and uses it as
 * a request header. When an apiKey parameter name is configured, the token is also sent as an
 * extra query parameter for GET or an extra JSON property for POST. executeSync runs the request,
 * logs it with the query stripped, and turns 401 and any other non-2xx status into an IOException.
 * Callers therefore only receive a body for successful replies.
 */
package com.syterel.vpnsdk.net;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syterel.vpnsdk.auth.TokenProvider;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SDK 内部 HTTP 客户端（OkHttp 实现）。
 */
public class SdkHttpClient {
    private static final String TAG = "SdkHttpClient";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // 默认值
    private static final String DEFAULT_TOKEN_HEADER = "satoken";
    private static final String DEFAULT_API_KEY_PARAM = "apiKey";

    private final OkHttpClient client;
    private final String baseUrl;
    private final TokenProvider tokenProvider;
    private final String tokenHeader;
    private final String apiKeyParamName;
    private final boolean logEnabled;

    private SdkHttpClient(OkHttpClient client,
                          String baseUrl,
                          TokenProvider tokenProvider,
                          String tokenHeader,
                          String apiKeyParamName,
                          boolean logEnabled) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.tokenProvider = tokenProvider;
        this.tokenHeader = tokenHeader;
        this.apiKeyParamName = apiKeyParamName;
        this.logEnabled = logEnabled;
    }

    /**
     * 创建 SdkHttpClient（简单版）。
     * 使用默认值：tokenHeader=satoken，apiKeyParamName=apiKey，timeout=30s。
     */
    public SdkHttpClient(@NonNull String baseUrl,
                         @Nullable TokenProvider tokenProvider) {
        // Delegates with logging on and a 30-second timeout.
        this(baseUrl, tokenProvider, DEFAULT_TOKEN_HEADER, DEFAULT_API_KEY_PARAM, true, 30);
    }

    /**
     * 创建 SdkHttpClient（完整版，供配置化使用）。
     */
    public SdkHttpClient(@NonNull String baseUrl,
                         @Nullable TokenProvider tokenProvider,
                         @NonNull String tokenHeader,
                         @Nullable String apiKeyParamName,
                         boolean logEnabled,
                         int timeoutSec) {

        this.baseUrl = baseUrl;
        this.tokenProvider = tokenProvider;
        this.tokenHeader = tokenHeader;
        this.apiKeyParamName = apiKeyParamName;
        this.logEnabled = logEnabled;

        // Each of connect, read and write gets the full timeoutSec on its own; they do not share
        // one overall limit.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .writeTimeout(timeoutSec, TimeUnit.SECONDS)
                .build();
    }

    // ====== Public APIs ======

    public String getSync(@NonNull String path) throws IOException {
        return getSync(path, null);
    }

    public String getSync(@NonNull String path, @Nullable Map<String, String> params)
            throws IOException {
        // 读取一次 token：同时用于请求头与 query 参数
        String token = currentToken();
        // baseUrl is joined to the path by plain concatenation. For example, base B, path
        // /udp-config and token t give B/udp-config?apiKey=t.
        String absolute = baseUrl + buildUrl(path, mergeApiKey(params, token));
        Request.Builder rb = new Request.Builder().url(absolute).get();
        attachHeader(rb, token);
        return executeSync(rb.build());
    }

    public String postSync(@NonNull String path, @Nullable Object body) throws IOException {
        String token = currentToken();
        // The apiKey goes into the body before serialization and the same token goes into the
        // header. The POST URL gets no query string.
        RequestBody rb = toJsonBody(injectApiKeyIntoBody(body, token));
        Request.Builder req = new Request.Builder()
                .url(baseUrl + path)
                .post(rb);
        attachHeader(req, token);
        return executeSync(req.build());
    }

    // ====== Internal helpers ======

    @Nullable
    private String currentToken() {
        return tokenProvider == null ? null : tokenProvider.getToken();
    }

    /**
     * A null or empty token adds no header at all rather than an empty one.
     */
    private void attachHeader(Request.Builder rb, @Nullable String token) {
        if (token != null && !token.isEmpty()) {
            rb.addHeader(tokenHeader, token);
        }
    }

    @Nullable
    private Map<String, String> mergeApiKey(@Nullable Map<String, String> params,
                                            @Nullable String token) {
        if (apiKeyParamName == null || apiKeyParamName.isEmpty()) return params;
        if (token == null || token.isEmpty()) return params;
        // Copying leaves the caller's map unchanged; LinkedHashMap keeps its order and appends the
        // apiKey last.
        Map<String, String> merged = (params == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        // putIfAbsent lets a caller-supplied apiKey value win over the token.
        merged.putIfAbsent(apiKeyParamName, token);
        return merged;
    }

    private Object injectApiKeyIntoBody(@Nullable Object body, @Nullable String token) {
        if (apiKeyParamName == null || apiKeyParamName.isEmpty()) return body;
        if (token == null || token.isEmpty()) return body;
        try {
            // The branches run in order. An existing JsonObject is changed in place, and null
            // becomes a new object holding only the apiKey. A string is parsed if it looks like a
            // JSON object, and any other object is converted to a tree first.
            if (body instanceof JsonObject) {
                JsonObject obj = (JsonObject) body;
                if (!obj.has(apiKeyParamName)) obj.addProperty(apiKeyParamName, token);
                return obj;
            }
            if (body == null) {
                JsonObject obj = new JsonObject();
                obj.addProperty(apiKeyParamName, token);
                return obj;
            }
            if (body instanceof String) {
                String s = (String) body;
                // 若是 JSON 字符串则解析后注入
                if (s.trim().startsWith("{")) {
                    JsonObject obj = GsonHolder.GSON.fromJson(s, JsonObject.class);
                    // fromJson throws on malformed text, which lands in the catch below and sends
                    // the original string unchanged.
                    if (obj != null) {
                        if (!obj.has(apiKeyParamName)) obj.addProperty(apiKeyParamName, token);
                        return obj;
                    }
                }
                return body; // 非 JSON 字符串，保持原样
            }
            JsonElement el = GsonHolder.GSON.toJsonTree(body);
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                if (!obj.has(apiKeyParamName)) obj.addProperty(apiKeyParamName, token);
                return obj;
            }
            // A body that serializes to an array or a primitive is sent without the apiKey.
            return body;
        } catch (Exception e) {
            Log.w(TAG, "injectApiKeyIntoBody failed: " + e.getMessage());
            return body;
        }
    }

    private RequestBody toJsonBody(Object body) {
        // Reached with null only when no apiKey was injected; it then sends an empty body labelled
        // as JSON.
        if (body == null) return RequestBody.create("", JSON);
        // Strings are sent verbatim, so a non-JSON string still goes out under the JSON media
        // type.
        if (body instanceof String) return RequestBody.create((String) body, JSON);
        return RequestBody.create(GsonHolder.GSON.toJson(body), JSON);
    }

    private String executeSync(Request request) throws IOException {
        // 日志中省略 query，避免输出其中的 token
        if (logEnabled) Log.d(TAG, "Request: " + request.method() + " "
                + request.url().newBuilder().query(null).build());
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status checks so it can be logged and placed in the
            // error text.
            String body = response.body() != null ? response.body().string() : "";
            if (logEnabled) {
                // Only the first 500 characters are logged; a 1200-character body is logged as
                // those 500 plus "...(1200B)".
                String preview = body.length() > 500
                        ? (body.substring(0, 500) + "...(" + body.length() + "B)")
                        : body;
                Log.d(TAG, "Response: " + response.code() + ", body=" + preview);
            }

            // 401 gets its own fixed message, without the response body, ahead of the general
            // non-2xx check.
            if (response.code() == 401) {
                throw new IOException("401 Unauthorized");
            }

            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + body);
            }
            return body;
        }
    }

    /**
     * 构建包含查询参数的 URL（相对路径，不含 baseUrl）。
     */
    private static String buildUrl(String path, Map<String, String> params) {
        if (params == null || params.isEmpty()) return path;
        StringBuilder sb = new StringBuilder(path);
        // Uses & when the path already has a query, e.g. "/a?y=1" with {k: v} gives "/a?y=1&k=v".
        // Keys and values are percent-encoded by Uri.encode.
        sb.append(path.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) sb.append('&');
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
            first = false;
        }
        return sb.toString();
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}

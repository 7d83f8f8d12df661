/*
 * Builds JSON requests for the household API's session, state, screen, discovery and pairing
 * endpoints, and turns the answers into JSON objects or small value types. Every call goes through
 * request, which opens one HttpURLConnection per call, writes the body as UTF-8 and reads the
 * whole reply. post adds the 2xx check and the error-code extraction that the member calls rely
 * on. registerScreen and fetchDisplay call request directly: the first builds its own error code,
 * and the second leaves status handling to its caller. The only shared state is the static
 * bootstrap cache, which the class lock guards and clearRecentSession resets.
 */
package com.meldatix.home;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON to the household API. Member calls throw ApiException on any non-2xx answer, with
 * the server's error code or http_<status>; network failures stay IOExceptions.
 */
public final class HomeApiClient {
    /**
     * These fields are shared by every instance. The key is the device id and token joined by a
     * newline, and the answer is kept as a JSON string, so each cache hit builds a fresh Session
     * instead of handing out one shared object.
     */
    private static String recentKey, recentAnswer;
    /**
     * recentAt is an elapsedRealtime stamp, so wall-clock changes neither stretch nor cut the 30 s
     * window. recentEpoch counts the clearRecentSession calls.
     */
    private static long recentAt, recentEpoch;

    /**
     * The session object is required, so an answer without it fails with JSONException. joined
     * defaults to false and memberToken to an empty string when they are absent.
     */
    public static final class Session {
        public final JSONObject json;
        public final boolean joined;
        public final String memberToken;

        Session(JSONObject answer) throws JSONException {
            json = answer.getJSONObject("session");
            joined = answer.optBoolean("joined", false);
            memberToken = answer.optString("member_token", "");
        }
    }

    public static final class Registration {
        public final String token, pairingCode;

        Registration(String token, String pairingCode) { this.token = token; this.pairingCode = pairingCode; }
    }

    /**
     * For error statuses the body comes from the error stream and may be empty.
     */
    public static final class NetworkResponse {
        public final int statusCode;
        public final byte[] body;

        NetworkResponse(int statusCode, byte[] body) { this.statusCode = statusCode; this.body = body; }

        public String utf8() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * The message carries the error code, and statusCode keeps the HTTP status so callers can
     * tell, for instance, a 404 from other refusals.
     */
    public static final class ApiException extends Exception {
        public final int statusCode;

        public ApiException(String code, int statusCode) { super(code); this.statusCode = statusCode; }
    }

    public Session bootstrap(String deviceId, String memberToken) throws Exception {
        return new Session(post("/v1/session/bootstrap", member(deviceId, memberToken)));
    }

    /**
     * Reuses the last answer for 30 s while deviceId and memberToken match. An answer whose request
     * started before clearRecentSession is not kept.
     */
    public Session recentBootstrap(String deviceId, String memberToken) throws Exception {
        String key = deviceId + "\n" + memberToken;
        long epoch;
        synchronized (HomeApiClient.class) {
            if (key.equals(recentKey) && SystemClock.elapsedRealtime() - recentAt < 30_000L) {
                return new Session(new JSONObject(recentAnswer));
            }
            // The epoch is read under the same lock as the cache check and before the network
            // call. A clear that happens while post runs raises recentEpoch, so the check below
            // does not cache this answer. Example: epoch 3 is read, a clear raises it to 4, and
            // the answer is returned but not cached.
            epoch = recentEpoch;
        }
        // The post runs outside the lock, so other callers are not blocked during the request. Two
        // concurrent misses each post, and the answer kept is from whichever finishes later.
        JSONObject answer = post("/v1/session/bootstrap", member(deviceId, memberToken));
        Session session = new Session(answer);
        synchronized (HomeApiClient.class) {
            // recentAt is stamped after the reply arrives, so the 30 s window counts from the
            // answer, not from the request.
            if (epoch == recentEpoch) { recentKey = key; recentAnswer = answer.toString(); recentAt = SystemClock.elapsedRealtime(); }
        }
        return session;
    }

    /**
     * As a synchronized static method, it takes the same class lock that recentBootstrap uses.
     */
    public static synchronized void clearRecentSession() {
        recentEpoch++; recentKey = null; recentAnswer = null;
    }

    public JSONObject syncState(String deviceId, String memberToken, int baseRevision, JSONObject state) throws Exception {
        return post("/v1/state/sync", member(deviceId, memberToken).put("base_revision", baseRevision).put("state", state));
    }

    public JSONObject updateScreen(String deviceId, String memberToken, String screenId, String name, JSONObject config) throws Exception {
        return post("/v1/screens/update", member(deviceId, memberToken)
            .put("screen_id", screenId).put("name", name).put("config", config));
    }

    public JSONArray discover(String deviceId, String memberToken, String kind, String query, String language) throws Exception {
        JSONObject answer = post("/v1/discover", member(deviceId, memberToken)
            .put("kind", kind).put("query", query).put("language", language));
        return answer.getJSONArray("results");
    }

    public JSONObject pairScreen(String deviceId, String memberToken, String code) throws Exception {
        return post("/v1/screens/pair", member(deviceId, memberToken).put("code", code));
    }

    public Registration registerScreen() throws Exception {
        // Registration sends an empty JSON body and no bearer token.
        NetworkResponse response = request("POST", "/v1/screens/register", new JSONObject(), null);
        if (!success(response)) {
            // The error code here is screen_register_http_ plus the status; the server's error
            // field is not read. A 2xx answer that lacks token or pairing_code fails with
            // JSONException below.
            throw new ApiException("screen_register_http_" + response.statusCode, response.statusCode);
        }
        JSONObject answer = new JSONObject(response.utf8());
        return new Registration(answer.getString("token"), answer.getString("pairing_code"));
    }

    /** Every status is returned as is; only network failures throw. */
    public NetworkResponse fetchDisplay(String token) throws IOException {
        return request("GET", "/v1/display", null, token);
    }

    private static JSONObject member(String deviceId, String memberToken) throws JSONException {
        // A null token leaves member_token out.
        return new JSONObject().put("device_id", deviceId).put("member_token", memberToken);
    }

    private static boolean success(NetworkResponse response) {
        return response.statusCode >= 200 && response.statusCode < 300;
    }

    /**
     * Example: a 404 whose body is {"error":"not_found"} throws ApiException("not_found", 404). A
     * 500 with an empty or non-JSON body yields no code, so the message becomes http_500.
     */
    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException, ApiException {
        NetworkResponse response = request("POST", path, body, null);
        if (success(response)) return new JSONObject(response.utf8());
        String code = "";
        try { code = new JSONObject(response.utf8()).optString("error", ""); } catch (JSONException ignored) {}
        throw new ApiException(code.isEmpty() ? "http_" + response.statusCode : code, response.statusCode);
    }

    private static NetworkResponse request(String method, String path, JSONObject body, String bearer) throws IOException {
        // The base URL can be overridden with the mkhome.api system property. path is appended as
        // is, so it has to start with a slash.
        URL url = new URL(System.getProperty("mkhome.api", "https://home.example/api") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The connect wait is capped at 10 s and each read at 15 s. A timeout surfaces as an
            // IOException from the calls below.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone yet, and throws IOException
            // when no status line arrives.
            int status = connection.getResponseCode();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An error answer may have no body, and then getErrorStream is null.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The in != null test turns a missing error stream into an empty body.
                // try-with-resources skips closing a null resource.
                for (int read; in != null && (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            }
            return new NetworkResponse(status, bytes.toByteArray());
        } finally {
            // disconnect runs even when reading fails, so each call releases its own connection.
            connection.disconnect();
        }
    }
}

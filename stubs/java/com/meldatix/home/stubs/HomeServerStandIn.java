// Stand-in for the MK Home server: an in-memory HTTP server on the loopback address that answers
// the app's wire protocol (see HomeApiClient) from what it was sent plus the data file
// /mk_home_stand_in.json (teams, cities with weather and prayer times, fixtures).
package com.meldatix.home.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeServerStandIn {
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Household> members = new HashMap<>();
    private final Map<String, Screen> screens = new HashMap<>();
    /** Kick-off times count from here, so an unchanged household gives the same model on each poll. */
    private final long startedAt = System.currentTimeMillis() / 1000;

    private static final class Household {
        String code; int revision = 1;
        JSONObject state = new JSONObject();
        final List<Screen> screens = new ArrayList<>();
    }

    private static final class Screen {
        String id, code, name = "Home TV";
        JSONObject config = new JSONObject();
        Household home;
        boolean removed;
    }

    private static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    private HomeServerStandIn(int port) throws IOException {
        try (InputStream in = HomeServerStandIn.class.getResourceAsStream("/mk_home_stand_in.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException error) { throw new IOException(error); }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
    }

    public static HomeServerStandIn start(int port) throws IOException {
        HomeServerStandIn stand = new HomeServerStandIn(port);
        stand.server.start();
        return stand;
    }

    public String baseUrl() { return "http://" + authority() + "/api"; }

    public void stop() { server.stop(0); }

    /** The household drops the screen; its display token then gets 404. */
    public synchronized void removeScreen(String screenId) {
        for (Screen screen : screens.values()) {
            if (!screen.id.equals(screenId)) continue;
            screen.removed = true;
            if (screen.home != null) screen.home.screens.remove(screen);
        }
    }

    public static void main(String[] args) throws IOException {
        // The HTTP dispatcher thread is not a daemon, so the process runs until killed.
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private String authority() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void exchange(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("/media/") && "GET".equals(x.getRequestMethod())) {
                out = logo(path.substring(7));
                type = "image/png";
            } else {
                JSONObject body;
                try {
                    String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException error) { throw new Failure(400, "invalid_json"); }
                out = answer(x.getRequestMethod() + " " + path, body, host == null ? authority() : host,
                    x.getRequestHeaders().getFirst("Authorization")).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status; out = error(failure.getMessage());
        } catch (Exception failure) {
            status = 500; out = error("server_error");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream stream = x.getResponseBody()) { stream.write(out); }
    }

    private static byte[] error(String code) {
        return ("{\"ok\":false,\"error\":" + JSONObject.quote(code) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized JSONObject answer(String route, JSONObject body, String host, String auth) throws Exception {
        JSONObject ok = new JSONObject().put("ok", true);
        switch (route) {
            case "POST /api/v1/session/bootstrap": {
                // An unknown or missing token is a new sign-in: a new household and a new token.
                Household home = members.get(body.optString("member_token", ""));
                String issued = "";
                if (home == null) {
                    home = new Household();
                    home.code = random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 8);
                    home.state.put("settings", new JSONObject()).put("events", new JSONArray());
                    issued = random(ALNUM, 48);
                    members.put(issued, home);
                }
                return ok.put("joined", true).put("member_token", issued).put("session", session(home));
            }
            case "POST /api/v1/state/sync": {
                Household home = member(body);
                if (!body.has("base_revision") || body.optInt("base_revision", -1) != home.revision) {
                    throw new Failure(409, "revision_conflict");
                }
                JSONObject state = body.optJSONObject("state");
                if (state == null) throw new Failure(400, "invalid_state");
                home.state = copy(state);
                return ok.put("revision", ++home.revision);
            }
            case "POST /api/v1/screens/update": {
                Household home = member(body);
                Screen screen = null;
                for (Screen candidate : home.screens) if (candidate.id.equals(body.optString("screen_id"))) screen = candidate;
                if (screen == null) throw new Failure(404, "screen_not_found");
                String name = body.optString("name", "").trim();
                if (!name.isEmpty()) screen.name = name;
                if (body.optJSONObject("config") != null) screen.config = copy(body.getJSONObject("config"));
                return ok.put("screen", screenJson(screen));
            }
            case "POST /api/v1/discover": {
                member(body);
                String query = body.optString("query", "").trim().toLowerCase(Locale.ROOT), kind = body.optString("kind");
                JSONArray results = new JSONArray();
                if ("team".equals(kind)) {
                    JSONArray teams = data.getJSONArray("teams");
                    for (int i = 0; i < teams.length(); i++) {
                        JSONObject team = teams.getJSONObject(i);
                        if (!team.getString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
                        results.put(team(team.getLong("id"), host).put("country", team.getString("country")));
                    }
                } else if ("location".equals(kind)) {
                    JSONArray cities = data.getJSONArray("cities");
                    for (int i = 0; i < cities.length(); i++) {
                        JSONObject city = cities.getJSONObject(i);
                        if (!city.getString("city").toLowerCase(Locale.ROOT).contains(query)) continue;
                        JSONObject result = new JSONObject();
                        for (String key : new String[] {"city", "country", "admin", "timezone", "latitude", "longitude"}) {
                            result.put(key, city.get(key));
                        }
                        results.put(result);
                    }
                } else {
                    throw new Failure(400, "invalid_kind");
                }
                return ok.put("results", results);
            }
            case "POST /api/v1/screens/pair": {
                Household home = member(body);
                String code = body.optString("code", "");
                if (!code.matches("\\d{6}")) throw new Failure(400, "invalid_pairing_code");
                Screen screen = null;
                for (Screen candidate : screens.values()) {
                    if (code.equals(candidate.code) && candidate.home == null && !candidate.removed) screen = candidate;
                }
                if (screen == null) throw new Failure(404, "pairing_code_not_found");
                screen.home = home;
                screen.code = null;
                screen.config = new JSONObject().put("display_design", "material-light")
                    .put("extra_clocks", new JSONArray()).put("sports", new JSONObject().put("teams", new JSONArray()));
                home.screens.add(screen);
                return ok.put("screen", screenJson(screen));
            }
            case "POST /api/v1/screens/register": {
                Screen screen = new Screen();
                screen.id = "screen_" + random("0123456789abcdef", 16);
                Set<String> used = new HashSet<>();
                for (Screen other : screens.values()) used.add(other.code);
                do screen.code = random("0123456789", 6); while (used.contains(screen.code));
                String token = random("0123456789abcdef", 40);
                screens.put(token, screen);
                return ok.put("token", token).put("pairing_code", screen.code);
            }
            case "GET /api/v1/display": {
                Screen screen = auth == null || !auth.startsWith("Bearer ") ? null : screens.get(auth.substring(7).trim());
                if (screen == null) throw new Failure(401, "screen_unauthorized");
                if (screen.removed) throw new Failure(404, "screen_not_found");
                if (screen.home == null) return ok.put("paired", false).put("pairing_code", screen.code);
                return ok.put("paired", true)
                    .put("screen", new JSONObject().put("id", screen.id).put("name", screen.name))
                    .put("home", new JSONObject().put("name", householdName(screen.home)))
                    .put("content", content(screen, host));
            }
            default:
                throw new Failure(404, "not_found");
        }
    }

    private Household member(JSONObject body) {
        Household home = members.get(body.optString("member_token", ""));
        if (home == null) throw new Failure(401, "member_unauthorized");
        return home;
    }

    private JSONObject session(Household home) throws JSONException {
        JSONArray list = new JSONArray();
        for (Screen screen : home.screens) list.put(screenJson(screen));
        return new JSONObject().put("household_code", home.code).put("household_name", householdName(home))
            .put("revision", home.revision).put("state", copy(home.state)).put("screens", list);
    }

    private static JSONObject screenJson(Screen screen) throws JSONException {
        return new JSONObject().put("id", screen.id).put("device_name", screen.name).put("config", copy(screen.config));
    }

    private static String householdName(Household home) {
        JSONObject settings = home.state.optJSONObject("settings");
        Object name = settings == null ? null : settings.opt("household");
        return name instanceof String && !((String) name).trim().isEmpty() ? ((String) name).trim() : "My Home";
    }

    private JSONObject content(Screen screen, String host) throws JSONException {
        JSONObject config = copy(screen.config), content = new JSONObject().put("config", config);
        JSONObject settings = screen.home.state.optJSONObject("settings");

        // Upcoming events only, soonest first; an all-day event has time "" and so sorts first.
        List<JSONObject> events = new ArrayList<>();
        JSONArray stored = screen.home.state.optJSONArray("events");
        String today = LocalDate.now().toString();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject event = stored.optJSONObject(i);
            if (event == null || event.optBoolean("deleted", false) || event.optString("date").compareTo(today) < 0) continue;
            boolean allDay = event.optBoolean("allDay", false) || event.optString("time", "").isEmpty();
            events.add(new JSONObject().put("id", event.optString("id")).put("title", event.optString("title"))
                .put("date", event.optString("date")).put("time", allDay ? "" : event.optString("time"))
                .put("allDay", allDay).put("location", event.optString("location", ""))
                .put("category", event.optString("category", "")));
        }
        events.sort(Comparator.comparing(event -> event.optString("date") + " " + event.optString("time")));
        content.put("events", new JSONArray(events));

        Set<Long> followed = new HashSet<>();
        JSONObject sports = config.optJSONObject("sports");
        JSONArray teams = sports == null ? null : sports.optJSONArray("teams");
        for (int i = 0; teams != null && i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null) followed.add(team.optLong("id"));
        }
        JSONArray matches = new JSONArray(), fixtures = data.getJSONArray("fixtures");
        for (int i = 0; i < fixtures.length(); i++) {
            JSONObject fixture = fixtures.getJSONObject(i);
            if (!followed.contains(fixture.getLong("home")) && !followed.contains(fixture.getLong("away"))) continue;
            matches.put(new JSONObject().put("home", team(fixture.getLong("home"), host))
                .put("away", team(fixture.getLong("away"), host)).put("status", fixture.getString("status"))
                .put("timestamp", startedAt + fixture.getLong("offset_hours") * 3600)
                .putOpt("score", fixture.optJSONObject("score")));
        }
        content.put("matches", matches);

        JSONArray clocks = config.optJSONArray("extra_clocks");
        JSONObject first = clocks == null ? null : clocks.optJSONObject(0);
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; first != null && i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (!city.getString("city").equalsIgnoreCase(first.optString("city").trim())) continue;
            content.put("weather", new JSONObject().put("city", city.getString("city"))
                .put("points", new JSONArray(city.getJSONArray("weather").toString())))
                .put("prayers", new JSONArray(city.getJSONArray("prayers").toString()));
        }
        JSONObject wifi = settings == null ? null : settings.optJSONObject("wifi");
        if (wifi != null) content.put("wifi", copy(wifi));
        return content;
    }

    /** {id, name, logo} of a data-file team; null when the id is unknown. */
    private JSONObject team(long id, String host) throws JSONException {
        JSONArray teams = data.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);
            if (team.getLong("id") == id) {
                return new JSONObject().put("id", id).put("name", team.getString("name"))
                    .put("logo", "http://" + host + "/media/team-" + id + ".png");
            }
        }
        return null;
    }

    private byte[] logo(String name) throws Exception {
        if (!name.matches("team-\\d{1,12}\\.png")) throw new Failure(404, "not_found");
        long id = Long.parseLong(name.substring(5, name.length() - 4));
        if (team(id, "") == null) throw new Failure(404, "not_found");
        // A multiplicative hash spreads neighbouring ids over clearly different colours.
        int[] pixels = new int[32 * 32];
        Arrays.fill(pixels, (int) (id * 0x9E3779B1L) & 0xFFFFFF);
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 32, 32, pixels, 0, 32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }

    private static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }
}

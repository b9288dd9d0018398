/*
 * Stand-in for the signage backend's HTTP side: the REST routes of de.belvirel.api.ApiService and
 * de.dravaro.api.RoomsApi, the Pusher channel authorisation endpoint (api/pusher/auth), the Lucy
 * access server's CheckAccess call, the media CDN (Cloudinary-style /<cloud>/image|video/upload/..
 * paths and /media/<file>), DebugClient's log upload (POST /debug/upload), a Pusher-HTTP-API-like
 * publish call (POST /apps/<id>/events) and GET /stub/<collection> to read the in-memory state. It
 * answers from the JSON files in the data directory and keeps what the app writes (devices,
 * check-ins, ...) in memory. "${server}" in the data becomes "http://<Host header>".
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers the app's HTTP calls for a signage backend, an access server, a media CDN and Pusher's
 * HTTP API from the JSON files in the data directory, and keeps what the app writes in the
 * in-memory collections. handle parses each request into a Req, then routes it while holding the
 * instance lock, so one request at a time reads and changes the shared collections.
 */
public class RestStub implements HttpHandler {

    private final File dataDir;
    private final PusherStub pusher;
    /** collection name -> records; devices and check-ins change at run time */
    private final Map<String, JsonArray> collections = new HashMap<>();
    private final JsonObject auth;
    private final JsonObject rfid;
    private final JsonObject appVersions;
    private final boolean approveNewDevices;

    public RestStub(File dataDir, PusherStub pusher) throws IOException {
        this.dataDir = dataDir;
        this.pusher = pusher;
        for (String name : new String[]{"projects", "pois", "playlists", "media", "courses", "rooms", "livestreams", "news", "categories"}) {
            JsonElement e = load(name + ".json");
            collections.put(name, e == null ? new JsonArray() : e.getAsJsonArray());
        }
        JsonObject devices = load("devices.json").getAsJsonObject();
        collections.put("devices", devices.getAsJsonArray("devices"));
        approveNewDevices = devices.get("approve_new_devices").getAsBoolean();
        collections.put("checkins", new JsonArray());
        collections.put("qlc", new JsonArray());
        collections.put("lucy_imports", new JsonArray());
        // "<method> <path>" of each request for a media file (CDN or caching proxy)
        collections.put("media_requests", new JsonArray());
        collections.put("debug_uploads", new JsonArray());
        auth = load("auth.json").getAsJsonObject();
        rfid = load("rfid.json").getAsJsonObject();
        appVersions = load("app-versions.json").getAsJsonObject();
        // presence.json: the members the server puts on presence channels (group-class heart-rate users)
        JsonElement presence = load("presence.json");
        if (presence != null) {
            for (Map.Entry<String, JsonElement> c : presence.getAsJsonObject().entrySet()) {
                if (c.getKey().startsWith("presence-")) {
                    for (JsonElement m : c.getValue().getAsJsonArray()) {
                        pusher.addMember(c.getKey(), str(m.getAsJsonObject(), "user_id"), m.getAsJsonObject().get("user_info"));
                    }
                }
            }
        }
    }

    private JsonElement load(String name) throws IOException {
        File f = new File(dataDir, name);
        if (!f.exists()) {
            return null;
        }
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** the in-memory records of a collection (a copy) */
    public synchronized JsonArray get(String collection) {
        JsonArray a = collections.get(collection);
        return a == null ? null : a.deepCopy();
    }

    /** Replaces the record with the same _id in the collection, or adds it, as an admin editing it on the server would. */
    public synchronized void put(String collection, JsonObject record) {
        JsonArray records = collections.get(collection);
        records.remove(find(records, "_id", str(record, "_id")));
        records.add(record.deepCopy());
    }

    /** one request: method, path segments, query, body and the answer */
    private static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            seg = path.split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            parseForm(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        boolean is(String m, String... path) {
            if (!method.equals(m) || seg.length != path.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("*") && !path[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        JsonElement json() {
            return body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            synchronized (this) {
                route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String[] s = r.seg;
        if (s[0].equals("api")) {
            api(r);
        } else if (s[s.length - 1].equals("CheckAccess") && r.method.equals("POST")) {
            lucyCheckAccess(r);
        } else if (r.is("GET", "media", "*") || r.is("HEAD", "media", "*")) {
            file(r, s[1]);
        } else if (s.length >= 4 && (s[1].equals("image") || s[1].equals("video")) && s[2].equals("upload")) {
            // Cloudinary treats the segments between upload and the public id as transformations
            // or a version, and lets a public id hold folders. This stub ignores the cloud name,
            // those segments and any folder: only the last segment names a flat file in media/,
            // with its extension possibly swapped by mediaFile.
            file(r, mediaFile(s[s.length - 1]));
        } else if (r.is("POST", "debug", "upload")) {
            // DebugClient's upload of a log file: a multipart form (open_channel, device_id, file), kept as sent
            JsonObject upload = new JsonObject();
            upload.addProperty("content_type", r.ex.getRequestHeaders().getFirst("Content-Type"));
            upload.addProperty("body", r.body);
            collections.get("debug_uploads").add(upload);
            json(r, 200, new JsonObject());
        } else if (r.is("POST", "apps", "*", "events")) {
            publish(r);
        } else if (r.is("GET", "apps", "*", "channels")) {
            JsonObject channels = new JsonObject();
            for (String c : pusher.getChannels()) {
                channels.add(c, new JsonObject());
            }
            JsonObject o = new JsonObject();
            o.add("channels", channels);
            json(r, 200, o);
        } else if (r.is("GET", "stub", "*") && collections.containsKey(s[1])) {
            json(r, 200, collections.get(s[1]));
        } else {
            notFound(r);
        }
    }

    private void api(Req r) throws IOException {
        String[] s = r.seg;
        Map<String, String> q = r.query;
        if (r.is("POST", "api", "auth", "setup-id")) {
            String setupId = str(r.json().getAsJsonObject(), "token");
            JsonObject entry = find(auth.getAsJsonArray("setup_ids"), "setup_id", setupId);
            if (entry == null) {
                error(r.ex, 401, 401, "unknown setup id");
                return;
            }
            JsonObject login = login(find(auth.getAsJsonArray("users"), "_id", str(entry, "user")));
            login.add("poi", poiWithReferences(find(collections.get("pois"), "_id", str(entry, "poi")), "project,sub_project,sub_sub_project"));
            json(r, 200, login);
            return;
        }
        if (r.is("POST", "api", "auth", "login")) {
            JsonObject body = r.json().getAsJsonObject();
            JsonObject user = find(auth.getAsJsonArray("users"), "username", str(body, "username"));
            if (user == null || !str(user, "password").equals(str(body, "password"))) {
                error(r.ex, 401, 401, "wrong username or password");
                return;
            }
            json(r, 200, login(user));
            return;
        }
        JsonObject user = find(auth.getAsJsonArray("users"), "token", r.ex.getRequestHeaders().getFirst("x-access-token"));
        // a project's settings are public: the app reads them during the setup-ID login, before it has the token
        if (user == null && !r.is("GET", "api", "project", "*")) {
            error(r.ex, 401, 401, "invalid or missing x-access-token");
            return;
        }
        if (r.is("POST", "api", "pusher", "auth")) {
            pusherAuth(r, user);
        } else if (r.is("GET", "api", "device")) {
            JsonArray result = new JsonArray();
            for (JsonElement d : collections.get("devices")) {
                // a device is registered per project: the same tablet in another project is a new device
                if ((q.get("device_id") == null || q.get("device_id").equals(str(d.getAsJsonObject(), "device_id")))
                        && (q.get("project") == null || q.get("project").equals(str(d.getAsJsonObject(), "project")))) {
                    result.add(d);
                }
            }
            json(r, 200, result);
        } else if (r.is("POST", "api", "device")) {
            JsonObject d = r.json().getAsJsonObject();
            d.addProperty("_id", "dev::" + UUID.randomUUID());
            d.addProperty("project", q.get("project"));
            d.addProperty("approved", approveNewDevices);
            d.addProperty("created", now());
            d.addProperty("updated", now());
            collections.get("devices").add(d);
            json(r, 200, d);
        } else if (r.is("PUT", "api", "device", "*") || r.is("PATCH", "api", "device", "*")) {
            JsonObject d = find(collections.get("devices"), "_id", s[2]);
            if (d == null) {
                notFound(r);
                return;
            }
            if (r.method.equals("PUT")) {
                for (Map.Entry<String, JsonElement> e : r.json().getAsJsonObject().entrySet()) {
                    if (!e.getKey().equals("_id") && !e.getKey().equals("approved")) {
                        d.add(e.getKey(), e.getValue());
                    }
                }
            } else {
                for (JsonElement op : r.json().getAsJsonArray()) {
                    JsonObject o = op.getAsJsonObject();
                    String field = str(o, "path").replaceFirst("^/", "");
                    if (str(o, "op").equals("remove")) {
                        d.remove(field);
                    } else {
                        d.add(field, o.get("value"));
                    }
                }
            }
            d.addProperty("updated", now());
            json(r, 200, d);
        } else if (r.is("GET", "api", "playlist")) {
            // a playlist naming a "project" goes only to that project's devices, ahead of the shared ones
            JsonObject device = find(collections.get("devices"), "_id", q.get("device"));
            String project = device == null ? null : str(device, "project");
            JsonArray result = new JsonArray();
            JsonArray shared = new JsonArray();
            for (JsonElement p : collections.get("playlists")) {
                JsonArray devices = p.getAsJsonObject().getAsJsonArray("devices");
                if (devices != null && (devices.contains(new JsonPrimitive("*")) || devices.contains(new JsonPrimitive(String.valueOf(q.get("device")))))) {
                    String own = str(p.getAsJsonObject(), "project");
                    if (own == null) {
                        shared.add(p);
                    } else if (own.equals(project)) {
                        result.add(p);
                    }
                }
            }
            result.addAll(shared);
            json(r, 200, result);
        } else if (r.is("GET", "api", "livestream")) {
            json(r, 200, filterIn(collections.get("livestreams"), "_id", q.get("ids") == null ? List.of() : Arrays.asList(q.get("ids").split(","))));
        } else if (r.is("POST", "api", "media", "query")) {
            // {"q":[{"populate":..,"where":["_id",{"$in":[ids]}]},{"limit":0}]}
            JsonArray in = r.json().getAsJsonObject().getAsJsonArray("q").get(0).getAsJsonObject()
                    .getAsJsonArray("where").get(1).getAsJsonObject().getAsJsonArray("$in");
            List<String> ids = new ArrayList<>();
            in.forEach(e -> ids.add(e.getAsString()));
            json(r, 200, filterIn(collections.get("media"), "_id", ids));
        } else if (r.is("POST", "api", "qlc", "*", "*") || r.is("POST", "api", "qlc", "*", "*", "off-all")) {
            boolean offAll = s.length == 5;
            JsonObject change = offAll ? new JsonObject() : r.json().getAsJsonObject();
            change.addProperty("playlist", s[2]);
            change.addProperty("device", s[3]);
            if (offAll) {
                change.addProperty("status", "offAll");
            }
            collections.get("qlc").add(change);
            json(r, 200, new JsonObject());
        } else if (r.is("GET", "api", "course")) {
            json(r, 200, soon(filterIn(collections.get("courses"), "poi", List.of(String.valueOf(q.get("poi"))))));
        } else if (r.is("GET", "api", "project")) {
            json(r, 200, filterIn(collections.get("projects"), "tenant", List.of(String.valueOf(q.get("tenant")))));
        } else if (r.is("GET", "api", "poi")) {
            JsonArray result = new JsonArray();
            for (JsonElement p : collections.get("pois")) {
                JsonObject poi = p.getAsJsonObject();
                if (q.get("project") != null && Arrays.asList(str(poi, "project"), str(poi, "sub_project"), str(poi, "sub_sub_project")).contains(q.get("project"))) {
                    result.add(poiWithReferences(poi, q.get("include")));
                }
            }
            json(r, 200, result);
        } else if (r.is("GET", "api", "poi", "*")) {
            one(r, poiWithReferences(find(collections.get("pois"), "_id", s[2]), q.get("include")));
        } else if (r.is("GET", "api", "news") || r.is("GET", "api", "category")) {
            json(r, 200, collections.get(s[1].equals("news") ? "news" : "categories"));
        } else if (r.is("POST", "api", "checkin", "*")) {
            if (!knownRfid(r, s[2])) {
                return;
            }
            // each scan of a card toggles between check-in and check-out
            boolean out = false;
            for (JsonElement c : collections.get("checkins")) {
                if (s[2].equals(str(c.getAsJsonObject(), "rfid")) && "fn".equals(str(c.getAsJsonObject(), "type"))) {
                    out = !c.getAsJsonObject().get("is_out").getAsBoolean();
                }
            }
            JsonObject c = checkin(s[2], "fn", r.json().getAsString());
            c.addProperty("is_out", out);
            json(r, 200, c);
        } else if (r.is("POST", "api", "checkin", "*", "facility")) {
            if (knownRfid(r, s[2])) {
                checkin(s[2], str(r.json().getAsJsonObject(), "facility_type"), str(r.json().getAsJsonObject(), "poi"));
                json(r, 200, success());
            }
        } else if (r.is("POST", "api", "esolution", "*", "checkin")) {
            String card = str(r.json().getAsJsonObject(), "rfid");
            if (knownRfid(r, card)) {
                checkin(card, "esolution", s[2]);
                JsonObject o = success();
                o.addProperty("message", "checked in");
                json(r, 200, o);
            }
        } else if (r.is("POST", "api", "poi", "*", "rfids")) {
            json(r, 200, rfid.get("rfids"));
        } else if (r.is("POST", "api", "lucy", "import")) {
            JsonObject o = r.json().getAsJsonObject();
            o.addProperty("poi", q.get("poi"));
            o.addProperty("project", q.get("project"));
            collections.get("lucy_imports").add(o);
            json(r, 200, new JsonObject());
        } else if (r.is("GET", "api", "app-version", "*")) {
            one(r, appVersions.get(s[2]));
        } else if (r.is("GET", "api", "room")) {
            JsonArray result = new JsonArray();
            for (JsonElement e : collections.get("rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (room.getAsJsonArray("tv_devices").contains(new JsonPrimitive(String.valueOf(q.get("tv_devices"))))
                        || room.getAsJsonArray("kiosk_devices").contains(new JsonPrimitive(String.valueOf(q.get("kiosk_devices"))))) {
                    result.add(room);
                }
            }
            json(r, 200, result);
        } else if (r.is("GET", "api", "room", "*", "*", "*") && s[4].matches("start|stop|pause|resume")) {
            JsonObject room = find(collections.get("rooms"), "id", s[2]);
            if (room == null) {
                notFound(r);
                return;
            }
            room.addProperty("playlist", s[5]);
            room.addProperty("playlist_state", s[4]);
            json(r, 200, new JsonObject());
        } else if (r.method.equals("GET") && s.length == 3) {
            // single records: api/playlist|livestream|news|project|category/<id>
            String c = Map.of("playlist", "playlists", "livestream", "livestreams", "news", "news",
                    "project", "projects", "category", "categories").get(s[1]);
            one(r, c == null ? null : find(collections.get(c), "_id", s[2]));
        } else {
            notFound(r);
        }
    }

    private JsonObject login(JsonObject user) {
        JsonObject u = new JsonObject();
        u.addProperty("_id", str(user, "_id"));
        u.addProperty("username", str(user, "username"));
        u.addProperty("tenant", str(user, "tenant"));
        JsonObject login = new JsonObject();
        login.addProperty("_id", str(user, "_id"));
        login.addProperty("token", str(user, "token"));
        login.addProperty("profileId", str(user, "_id"));
        login.add("user", u);
        return login;
    }

    /** the POI with "references" to the settings of the included (sub-)projects */
    private JsonObject poiWithReferences(JsonObject poi, String include) {
        if (poi == null || include == null) {
            return poi;
        }
        JsonObject copy = poi.deepCopy();
        JsonObject refs = new JsonObject();
        for (String field : include.split(",")) {
            JsonObject project = find(collections.get("projects"), "_id", str(poi, field));
            if (project != null) {
                JsonObject ref = new JsonObject();
                ref.add("settings", project.get("settings"));
                refs.add(field, ref);
            }
        }
        copy.add("references", refs);
        return copy;
    }

    /**
     * Signs a private/presence channel subscription for the token's user, as the Pusher
     * HttpAuthorizer expects: {"auth":"key:signature"[,"channel_data":"{user_id,user_info}"]}.
     */
    private void pusherAuth(Req r, JsonObject user) throws IOException {
        Map<String, String> form = new HashMap<>();
        parseForm(r.body, form);
        String socketId = form.get("socket_id");
        String channel = form.get("channel_name");
        if (socketId == null || channel == null || !channel.matches("(private|presence)-.+")) {
            error(r.ex, 403, 403, "socket_id and a private-/presence- channel_name are required");
            return;
        }
        JsonObject o = new JsonObject();
        String channelData = null;
        if (channel.startsWith("presence-")) {
            JsonObject info = new JsonObject();
            info.addProperty("name", str(user, "username"));
            JsonObject cd = new JsonObject();
            cd.addProperty("user_id", str(user, "_id"));
            cd.add("user_info", info);
            channelData = cd.toString();
            o.addProperty("channel_data", channelData);
        }
        o.addProperty("auth", pusher.sign(socketId, channel, channelData));
        json(r, 200, o);
    }

    private void publish(Req r) throws IOException {
        JsonObject body = r.json().getAsJsonObject();
        JsonArray channels = body.has("channels") ? body.getAsJsonArray("channels") : new JsonArray();
        if (body.has("channel")) {
            channels.add(body.get("channel"));
        }
        JsonElement data = body.get("data");
        if (!body.has("name") || channels.size() == 0) {
            error(r.ex, 400, 400, "name and channel(s) are required");
            return;
        }
        int sent = 0;
        for (JsonElement c : channels) {
            sent += pusher.publish(c.getAsString(), str(body, "name"),
                    data == null ? "" : data.isJsonPrimitive() ? data.getAsString() : data.toString());
        }
        JsonObject o = new JsonObject();
        // Pusher's trigger call, sent without an info parameter, answers with an empty JSON
        // object. This stub instead reports the sum of the counts that PusherStub.publish returned
        // for the channels.
        o.addProperty("delivered", sent);
        json(r, 200, o);
    }

    /** Lucy access server: POST <lucy_server>CheckAccess with basic auth */
    private void lucyCheckAccess(Req r) throws IOException {
        String authorization = r.ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            error(r.ex, 401, 401, "basic auth required");
            return;
        }
        JsonObject body = r.json().getAsJsonObject();
        String identifier = str(body, "Identifier");
        boolean allowed = rfid.getAsJsonArray("lucy_allowed").contains(new JsonPrimitive(String.valueOf(identifier)));
        if (allowed && !body.get("OnlyCheck").getAsBoolean()) {
            checkin(identifier, "lucy", str(body, "DeviceUid"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Allowed", allowed);
        json(r, 200, o);
    }

    private boolean knownRfid(Req r, String card) throws IOException {
        if (rfid.getAsJsonArray("rfids").contains(new JsonPrimitive(String.valueOf(card)))) {
            return true;
        }
        error(r.ex, 404, 1404, "unknown card " + card);
        return false;
    }

    private JsonObject checkin(String card, String type, String where) {
        JsonObject c = new JsonObject();
        c.addProperty("rfid", card);
        c.addProperty("type", type);
        c.addProperty("at", where);
        c.addProperty("created", now());
        collections.get("checkins").add(c);
        return c;
    }

    /**
     * "${soon}" in course times becomes the first whole minute at least 10 minutes and 6 seconds
     * from now (the app announces a course 10 minutes before it starts), "${soon_end}" an hour later;
     * near midnight that wraps to the next day.
     */
    private static JsonElement soon(JsonArray courses) {
        java.time.LocalTime start = java.time.LocalTime.now().plusSeconds(665).withSecond(0).withNano(0);
        java.time.format.DateTimeFormatter hhmm = java.time.format.DateTimeFormatter.ofPattern("HH:mm");
        return JsonParser.parseString(courses.toString().replace("${soon}", start.format(hhmm))
                .replace("${soon_end}", start.plusHours(1).format(hhmm)));
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    /** the file in media/ that a Cloudinary public id names: the id's name with any extension of the requested kind */
    private String mediaFile(String requested) {
        // Cloudinary converts the stored asset to the format the extension asks for. This stub
        // converts nothing: it serves the first existing file of the same kind in MEDIA_KINDS
        // order. With x.png and x.jpg both in media/, a request for x.jpg gets the x.png bytes,
        // because png comes first in the image kind.
        int dot = requested.lastIndexOf('.');
        if (dot <= 0) {
            return requested;
        }
        String ext = requested.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String[] kind : MEDIA_KINDS) {
            if (Arrays.asList(kind).contains(ext)) {
                for (String e : kind) {
                    String name = requested.substring(0, dot) + "." + e;
                    if (new File(new File(dataDir, "media"), name).isFile()) {
                        return name;
                    }
                }
            }
        }
        return requested;
    }

    private static final String[][] MEDIA_KINDS = {{"png", "jpg", "jpeg", "gif", "webp"}, {"mp4", "webm", "mov"}, {"mp3", "wav", "aac"}};

    private void file(Req r, String name) throws IOException {
        collections.get("media_requests").add(r.method + " " + r.ex.getRequestURI().getRawPath());
        File f = new File(new File(dataDir, "media"), name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            notFound(r);
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        // Only .png, .mp4 and .html get a matching Content-Type. A CDN labels JPEG, GIF, WebP,
        // WebM, MP3 and the other formats with their own types, but here all of them go out as
        // application/octet-stream.
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        r.ex.getResponseHeaders().set("Content-Type", type);
        send(r.ex, 200, bytes);
    }

    private void one(Req r, JsonElement record) throws IOException {
        if (record == null) {
            notFound(r);
        } else {
            json(r, 200, record);
        }
    }

    private void notFound(Req r) throws IOException {
        error(r.ex, 404, 1404, "not found: " + r.method + " " + r.ex.getRequestURI());
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(Req r, int status, JsonElement body) throws IOException {
        String host = r.ex.getRequestHeaders().getFirst("Host");
        String text = body.toString().replace("${server}", "http://" + host);
        r.ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(r.ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    /** HEAD gets the Content-Length of the body, but no body */
    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject find(JsonArray records, String field, String value) {
        if (records == null || value == null) {
            return null;
        }
        for (JsonElement e : records) {
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray filterIn(JsonArray records, String field, List<String> values) {
        JsonArray result = new JsonArray();
        for (JsonElement e : records) {
            if (values.contains(str(e.getAsJsonObject(), field))) {
                result.add(e);
            }
        }
        return result;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}

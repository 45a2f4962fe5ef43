/*
 * Stand-in for the Nimbus API server (the product's back end, which can't be had here): a small
 * working HTTP server for tests and the local start script. One server plays both roles the client
 * knows about: the "master" server (GET /app-servers.json, /dev-servers.json, which list this
 * server's own base URL + "/api/v1") and the API server (POST <base>/api/v1/...), plus
 * GET /downloads/<name> for the file an "update" alert points at.
 *
 * It works from a data file (stubs/nimbus-server.json), keeps a copy of it in memory and does the
 * real work: checks passwords, issues auth and refresh keys and checks the auth key ("key" form
 * field, last value wins) on every call, starts/ends services per site (with the "already being
 * serviced" conflict, error code 1, that the client resends with confirm=1), stores test results
 * and photos, adds/updates/removes assets with new ids, stores attachments per folder, hands out
 * pending events once and drops them on receipt. Errors are ErrorResponse JSON
 * ({"code","message","data"}) with a 4xx status (401 for bad/expired keys and refused refresh).
 *
 * Plain Java 17 + com.sun.net.httpserver + Jackson databind (2.8 API only).
 */
package stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NimbusServer {

    public static final String API_PATH = "/api/v1";

    // ---- stored state handed to tests -------------------------------------------------------

    /** One device result from /service/tested; fields are the test_N_ fields without the prefix. */
    public record TestResult(int id, int siteId, String serviceId, int engineerId, int deviceId, String receivedAt,
                             Map<String, String> fields, Map<Integer, Map<String, String>> tasks,
                             String photoName, String photoType, byte[] photo) {}

    public record Attachment(int id, int siteId, int folderId, String folderName, String filename, String comments,
                             String uploadName, String contentType, byte[] bytes, int engineerId, String receivedAt) {}

    /** A finished service: ended with /service/end (endedBy "end") or taken over ("taken over by <id>"). */
    public record ServiceRecord(int siteId, String serviceId, int engineerId, String startedAt, String endedAt,
                                Integer visitId, String comments, boolean sendReport,
                                Map<Integer, Map<String, String>> taskResults, String endedBy) {}

    public record Command(int siteId, int engineerId, int number, String param, int deviceId) {}

    /** Every request seen, with its status (params include "key", so tests can check what was sent). */
    public record Call(String method, String path, Map<String, List<String>> params, Set<String> files, int status) {}

    // ---- internals --------------------------------------------------------------------------

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PUSH_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final Pattern REL_DATE = Pattern.compile("now((?:[+-]\\d+[dhms])*)");
    private static final Pattern REL_TERM = Pattern.compile("([+-])(\\d+)([dhms])");
    private static final Pattern PLAIN_DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
    private static final List<String> BUILTIN_TYPES = Arrays.asList("CallPoint", "OpticalSmoke", "HeatSensor",
            "IonisationSmoke", "DualOptoHeat", "FlameDetector", "Aspirating", "BeamDetector", "Gas", "CarbonMonoxide",
            "MultiSensor", "Sounder", "Beacon", "Relay", "Interface", "Input", "Output", "Other", "None");

    // Field lists (and defaults) of the client's NimbusData classes; responses carry exactly these.
    private static final Object[][] USER = {{"id", 0}, {"deleted_at", null}, {"created_at", null}, {"updated_at", null},
            {"name", null}, {"email", null}, {"company_name", null}, {"company_address", null}, {"company_website", null},
            {"phone", null}, {"active", 0}};
    private static final Object[][] CLIENT = {{"address", null}, {"id", 0}, {"name", null}, {"parent_id", 0},
            {"phone", null}, {"reference", null}, {"website", null}};
    private static final Object[][] PROTOCOL = {{"id", 0}, {"name", null}, {"firmware_number", 0}, {"default_baud_rate", 0},
            {"default_flow_control", null}, {"default_framing", null}, {"deleted_at", null}};
    private static final Object[][] VISIT = {{"id", 0}, {"name", null}, {"scheduled_at", null}, {"ends_at", null},
            {"type", 0}, {"complete", 0}};
    private static final Object[][] TASK = {{"id", 0}, {"desc", null}, {"required", false}, {"asset_type", ""},
            {"tolerence", 0.0}, {"type", 0}};
    private static final Object[][] TASK_RESULT = {{"id", 0}, {"created_at", null}, {"result", null}, {"weight", 0.0},
            {"comments", null}};
    private static final Object[][] ASSET_TYPE = {{"name", null}, {"weight", 0.0}, {"service_period", 0}, {"service_aggregate", null}};
    private static final Object[][] COMMENT = {{"group", null}, {"desc", null}};
    private static final Object[][] ALERT = {{"data", null}, {"id", 0}, {"type", null}};
    private static final Object[][] SETTING = {{"key", null}, {"value", null}};
    private static final Object[][] EVENT = {{"id", 0L}, {"domain", 0}, {"panel", 0}, {"loop", 0}, {"address", 0},
            {"sub_address", 0}, {"zone", 0}, {"mode", null}, {"address_type", null}, {"event_grp", null},
            {"event_desc", null}, {"desc", null}, {"panel_desc", null}, {"zone_desc", null}, {"site_id", 0},
            {"site_name", null}, {"protocol_number", 0}, {"protocol_name", null}, {"client_id", 0},
            {"client_name", null}, {"timestamp", null}};
    private static final Object[][] TOC = {{"id", 0}, {"barcode", null}, {"barcode_type", null}, {"type", null},
            {"product_barcode", null}, {"lat", 0.0}, {"lon", 0.0}, {"accuracy", 0.0}, {"altitude", 0.0},
            {"tested", null}, {"user_created", false}, {"removed", false}, {"replaces_id", 0}, {"replaced_by_id", 0},
            {"panel", 0}, {"loop", 0}, {"db_level", 0.0}, {"address", 0}, {"sub_address", 0}, {"excluded", false},
            {"not_this_service", false}, {"domain", 0}, {"zone", 0}, {"desc", null}, {"panel_desc", null},
            {"zone_desc", null}, {"user_id", 0}, {"task_asset", false}, {"column_values", "{}"}, {"lcs_type", null},
            {"address_type", null}, {"task_results", null}, {"asset", false}, {"comments", null}, {"tested_date", null}};

    private static final class Session { int userId; String auth; String refresh; long expires; }
    private static final class Svc { int engineerId; String start; String gcm; Integer visit; }
    private record FilePart(String filename, String contentType, byte[] bytes) {}
    private record Raw(String type, byte[] bytes) {}

    private static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, FilePart> files = new LinkedHashMap<>();
        Req(String method, String path) { this.method = method; this.path = path; }
        void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
        /** Last value sent under this name: the client re-adds "key" when it retries after a refresh. */
        String p(String k) { List<String> l = params.get(k); return l == null || l.isEmpty() ? null : l.get(l.size() - 1); }
        boolean has(String k) { return params.containsKey(k); }
    }

    private static final class ApiError extends RuntimeException {
        final int status; final String code, tag;
        ApiError(int status, String code, String tag, String text) { super(text); this.status = status; this.code = code; this.tag = tag; }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final JsonNodeFactory nf = JsonNodeFactory.instance;
    private final SecureRandom random = new SecureRandom();
    private final ObjectNode data;                                  // working copy of the data file
    private final Map<Integer, ObjectNode> sites = new LinkedHashMap<>();
    private final Map<String, Session> byAuth = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<Integer, Svc> services = new HashMap<>();     // site id -> running service
    private final Set<Integer> refreshRefused = new HashSet<>();
    private final List<ObjectNode> events = new ArrayList<>();      // pending (not yet receipted)
    private final Set<Long> handedOut = new HashSet<>();
    private final Map<String, FilePart> photos = new HashMap<>();   // "site/device" -> latest photo
    private final Map<Integer, String> gcmTokens = new HashMap<>(); // engineer id -> last gcm id
    private final List<TestResult> results = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    private final List<ServiceRecord> ended = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextTocId, nextResultId = 1, nextAttachmentId = 1;
    private long nextEventId;
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    public NimbusServer(File dataFile) throws IOException {
        this(new FileInputStream(dataFile), true);
    }

    public NimbusServer(InputStream dataFile) throws IOException {
        this(dataFile, false);
    }

    private NimbusServer(InputStream in, boolean close) throws IOException {
        ObjectMapper reader = new ObjectMapper();
        reader.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        try {
            data = (ObjectNode) resolveDates(reader.readTree(in));
        } finally {
            if (close) in.close();
        }
        int maxToc = 0;
        for (JsonNode s : data.path("sites")) {
            ObjectNode site = (ObjectNode) s;
            ArrayNode toc = nf.arrayNode();
            for (JsonNode e : site.path("toc")) {
                toc.add(shape(e, TOC));
                maxToc = Math.max(maxToc, e.path("id").asInt());
            }
            site.set("toc", toc);
            sites.put(site.path("id").asInt(), site);
            if (text(site, "service_start") != null && site.path("service_engineer_id").isInt()) {
                Svc svc = new Svc();
                svc.engineerId = site.path("service_engineer_id").asInt();
                svc.start = text(site, "service_start");
                services.put(site.path("id").asInt(), svc);
            }
        }
        nextTocId = maxToc + 1;
        long maxEvent = 880000;
        for (JsonNode e : data.path("events")) {
            ObjectNode ev = completeEvent(e, e.path("site_id").asInt());
            events.add(ev);
            maxEvent = Math.max(maxEvent, ev.path("id").asLong());
        }
        nextEventId = maxEvent + 1;
    }

    // ---- lifecycle --------------------------------------------------------------------------

    /** Starts on 127.0.0.1:port (0 = ephemeral) and returns the base URL, e.g. "http://127.0.0.1:38211". */
    public synchronized String start(int port) throws IOException {
        if (http != null) return base;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "nimbus-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); pool.shutdownNow(); http = null; pool = null; }
    }

    public String baseUrl() { return base; }

    /** The API server URL the client must use (an mAPIServers entry): base + "/api/v1". */
    public String apiUrl() { return base + API_PATH; }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/nimbus-server.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        NimbusServer server = new NimbusServer(file);
        String url = server.start(port);
        System.out.println(url);
        System.out.println("API: " + server.apiUrl());
        System.out.flush();
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.stop(); done.countDown(); }));
        done.await();
    }

    // ---- accessors for tests ----------------------------------------------------------------

    public synchronized List<TestResult> testResults() { return new ArrayList<>(results); }

    public synchronized List<TestResult> testResults(int siteId) {
        List<TestResult> l = new ArrayList<>();
        for (TestResult t : results) if (t.siteId() == siteId) l.add(t);
        return l;
    }

    public synchronized List<Attachment> attachments() { return new ArrayList<>(attachments); }

    public synchronized List<Attachment> attachments(int siteId, int folderId) {
        List<Attachment> l = new ArrayList<>();
        for (Attachment a : attachments) if (a.siteId() == siteId && a.folderId() == folderId) l.add(a);
        return l;
    }

    public synchronized List<ServiceRecord> endedServices() { return new ArrayList<>(ended); }

    public synchronized List<Command> commands() { return new ArrayList<>(commands); }

    public synchronized List<Call> calls() { return new ArrayList<>(calls); }

    /** Current TOC entries (devices/assets) of a site, as SiteTocEntry JSON copies. */
    public synchronized List<JsonNode> siteAssets(int siteId) {
        List<JsonNode> l = new ArrayList<>();
        ObjectNode site = sites.get(siteId);
        if (site != null) for (JsonNode e : site.path("toc")) l.add(e.deepCopy());
        return l;
    }

    public synchronized JsonNode siteAsset(int siteId, int entryId) {
        ObjectNode site = sites.get(siteId);
        ObjectNode e = site == null ? null : findEntry(site, entryId);
        return e == null ? null : e.deepCopy();
    }

    /** The last photo uploaded for a device (null if none or removed with remove_image). */
    public synchronized byte[] devicePhoto(int siteId, int deviceId) {
        FilePart f = photos.get(siteId + "/" + deviceId);
        return f == null ? null : f.bytes();
    }

    public synchronized boolean isServiceActive(int siteId) { return services.containsKey(siteId); }

    public synchronized Integer serviceEngineerId(int siteId) {
        Svc s = services.get(siteId);
        return s == null ? null : s.engineerId;
    }

    public synchronized String gcmToken(int engineerId) { return gcmTokens.get(engineerId); }

    /** Invalidates every auth key the user holds (the next call gets 401); refresh keys stay valid. */
    public synchronized void expireAuthKeys(String username) {
        ObjectNode eng = engineerByUsername(username);
        if (eng == null) throw new IllegalArgumentException("no engineer " + username);
        int id = userId(eng);
        for (Session s : byRefresh.values()) if (s.userId == id && s.auth != null) { byAuth.remove(s.auth); s.auth = null; }
        for (Iterator<Session> it = byAuth.values().iterator(); it.hasNext(); ) if (it.next().userId == id) it.remove();
    }

    /** false: /app/refresh answers 401 for this user (the client then asks the user to sign in again). */
    public synchronized void setRefreshAllowed(String username, boolean allowed) {
        ObjectNode eng = engineerByUsername(username);
        if (eng == null) throw new IllegalArgumentException("no engineer " + username);
        if (allowed) refreshRefused.remove(userId(eng)); else refreshRefused.add(userId(eng));
    }

    /** The back end changes a field of a site (entryId 0) or of one of its TOC entries; null clears it. */
    public synchronized void setField(int siteId, int entryId, String field, String value) {
        ObjectNode node = entryId == 0 ? sites.get(siteId) : findEntry(sites.get(siteId), entryId);
        if (value == null) node.putNull(field); else node.put(field, value);
    }

    /** Queues a pending event for a site (EventMessage fields; missing ones filled from the site). Returns its id. */
    public synchronized long queueEvent(int siteId, Map<String, ?> fields) {
        if (!sites.containsKey(siteId)) throw new IllegalArgumentException("no site " + siteId);
        ObjectNode src = json.valueToTree(fields == null ? Collections.emptyMap() : fields);
        if (!src.hasNonNull("id")) src.put("id", nextEventId++);
        else nextEventId = Math.max(nextEventId, src.path("id").asLong() + 1);
        ObjectNode ev = completeEvent(resolveDates(src), siteId);
        events.add(ev);
        return ev.path("id").asLong();
    }

    /** Events of a site not yet dropped by a receipt (handed out or not), as EventMessage JSON. */
    public synchronized List<JsonNode> pendingEvents(int siteId) {
        List<JsonNode> l = new ArrayList<>();
        for (ObjectNode e : events) if (e.path("site_id").asInt() == siteId) l.add(eventJson(e));
        return l;
    }

    /** The FCM data map for a pending event ("type":"EVNT", keys as EventMessage(Map) reads them). */
    public synchronized Map<String, String> pushMessageData(long eventId) {
        for (ObjectNode e : events) {
            if (e.path("id").asLong() != eventId) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("type", "EVNT");
            for (Object[] f : EVENT) {
                String k = (String) f[0];
                JsonNode v = e.get(k);
                String key = k.equals("id") ? "event_id" : k;
                if (k.equals("timestamp")) m.put(key, PUSH_FMT.format(parseDate(v.asText())));
                else if (v != null && !v.isNull()) m.put(key, v.asText());
            }
            return m;
        }
        return null;
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json;charset=UTF-8";
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getPath());
        try {
            parse(ex, r);
            Object res;
            synchronized (this) { res = route(r); }
            if (res instanceof Raw raw) { type = raw.type(); out = raw.bytes(); }
            else out = json.writeValueAsBytes(res);
        } catch (ApiError e) {
            status = e.status;
            out = json.writeValueAsBytes(errorBody(e.code, e.tag, e.getMessage()));
        } catch (Exception e) {
            status = 500;
            out = json.writeValueAsBytes(errorBody("99", "ERROR", "Stand-in server error: " + e));
        }
        synchronized (this) {
            calls.add(new Call(r.method, r.path, r.params, new LinkedHashSet<>(r.files.keySet()), status));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private ObjectNode errorBody(String code, String tag, String text) {
        // Exactly ErrorResponse's fields: the client reads it with a default (strict) ObjectMapper.
        ObjectNode o = nf.objectNode();
        o.put("code", code);
        o.put("message", tag);
        o.put("data", text);
        return o;
    }

    private void parse(HttpExchange ex, Req r) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, StandardCharsets.UTF_8, r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || ct == null) return;
        String lct = ct.toLowerCase(Locale.ROOT);
        if (lct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), charsetOf(ct), r);
        } else if (lct.startsWith("multipart/form-data")) {
            String boundary = headerParam(ct, "boundary");
            if (boundary == null) throw new ApiError(400, "3", "INVALID", "multipart body without boundary");
            parseMultipart(body, boundary, r);
        } else if (lct.startsWith("application/json")) {
            JsonNode n = json.readTree(body);
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                r.add(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText());
            }
        }
    }

    private static void parseForm(String s, Charset cs, Req r) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // Spring's form converter writes a null value as a bare name (no '=').
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            r.add(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (hdrEnd < 0 || hdrEnd > end) { hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
            if (hdrEnd < 0 || hdrEnd > end) { pos = next; continue; }
            String name = null, filename = null, ctype = null;
            for (String h : new String(body, start, hdrEnd - start, StandardCharsets.UTF_8).split("\r?\n")) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String hn = h.substring(0, c).trim().toLowerCase(Locale.ROOT), hv = h.substring(c + 1).trim();
                if (hn.equals("content-disposition")) { name = headerParam(hv, "name"); filename = headerParam(hv, "filename"); }
                else if (hn.equals("content-type")) ctype = hv;
            }
            byte[] content = Arrays.copyOfRange(body, hdrEnd + skip, Math.max(hdrEnd + skip, end));
            if (name != null) {
                if (filename != null) r.files.put(name, new FilePart(filename, ctype, content));
                else r.add(name, new String(content, ctype == null ? StandardCharsets.UTF_8 : charsetOf(ctype)));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String headerParam(String header, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static Charset charsetOf(String ct) {
        String cs = headerParam(ct, "charset");
        try { return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs); }
        catch (Exception e) { return StandardCharsets.UTF_8; }
    }

    // ---- routing ----------------------------------------------------------------------------

    private Object route(Req r) {
        String p = r.path;
        if (r.method.equals("GET")) {
            if (p.equals("/app-servers.json")) return appServers();
            if (p.equals("/dev-servers.json")) return devServers();
            if (p.startsWith("/downloads/")) return download(p.substring("/downloads/".length()));
        }
        if (!p.startsWith(API_PATH + "/")) throw new ApiError(404, "2", "NOT_FOUND", "No such resource: " + p);
        String op = p.substring(API_PATH.length());
        List<String> known = Arrays.asList("/app/signin", "/app/refresh", "/app/signout", "/user-data/engineer",
                "/service/start", "/service/view", "/service/tested", "/service/command", "/service/asset",
                "/service/attachment", "/service/notifications", "/service/notifications-receipt", "/service/end",
                "/service/token-changed");
        if (!known.contains(op)) throw new ApiError(404, "2", "NOT_FOUND", "No such API call: " + op);
        if (!r.method.equals("POST")) throw new ApiError(405, "3", "INVALID", op + " must be POSTed");
        if (op.equals("/app/signin")) return signIn(r);
        if (op.equals("/app/refresh")) return refresh(r);
        Session session = session(r);
        ObjectNode me = engineerById(session.userId);
        switch (op) {
            case "/app/signout": return signOut(session);
            case "/user-data/engineer": return ok(userData(me));
            case "/service/start": return serviceStart(r, me);
            case "/service/view": return ok(startData(site(me, reqInt(r, "id"))));
            case "/service/tested": return serviceTested(r, me);
            case "/service/command": return serviceCommand(r, me);
            case "/service/asset": return serviceAsset(r, me);
            case "/service/attachment": return serviceAttachment(r, me);
            case "/service/notifications": return notifications(r, me);
            case "/service/notifications-receipt": return notificationsReceipt(r, me);
            case "/service/end": return serviceEnd(r, me);
            default: return tokenChanged(r, me);
        }
    }

    // ---- master server ----------------------------------------------------------------------

    private ObjectNode appServers() {
        ObjectNode o = nf.objectNode();
        o.put("GlobalEnableServerSelect", data.path("global_enable_server_select").asBoolean(false));
        o.set("EnableServerSelectSerials", data.has("enable_server_select_serials")
                ? data.get("enable_server_select_serials").deepCopy() : nf.arrayNode());
        ArrayNode list = o.putArray("Servers");
        for (JsonNode s : data.path("servers")) {
            ObjectNode a = list.addObject();
            a.put("Name", s.path("Name").asText("Local"));
            a.put("APIEndPoint", apiUrl());
            a.put("GCMServer", text(s, "GCMServer"));
            a.put("GPRSServer", text(s, "GPRSServer"));
            a.put("DeveloperModeOnly", s.path("DeveloperModeOnly").asBoolean(false));
            a.put("Default", s.path("Default").asBoolean(false));
            a.set("GeoLocateCountries", s.has("GeoLocateCountries") ? s.get("GeoLocateCountries").deepCopy() : nf.arrayNode());
        }
        return o;
    }

    private ObjectNode devServers() {
        // The client rejects the answer unless all four arrays have the same length.
        ObjectNode o = nf.objectNode();
        ArrayNode names = o.putArray("ServerNames"), api = o.putArray("APIServers"),
                gcm = o.putArray("GCMServers"), gprs = o.putArray("GPRSServers");
        for (JsonNode s : data.path("servers")) {
            names.add(s.path("Name").asText("Local"));
            api.add(apiUrl());
            gcm.add(s.path("GCMServer").asText(""));
            gprs.add(s.path("GPRSServer").asText(""));
        }
        return o;
    }

    private Raw download(String name) {
        JsonNode f = data.path("downloads").get(name);
        if (f == null) throw new ApiError(404, "2", "NOT_FOUND", "No such download: " + name);
        byte[] bytes = f.has("base64") ? Base64.getDecoder().decode(f.get("base64").asText())
                : f.path("text").asText("").getBytes(StandardCharsets.UTF_8);
        return new Raw(f.path("content_type").asText("application/octet-stream"), bytes);
    }

    // ---- authentication ---------------------------------------------------------------------

    private ObjectNode signIn(Req r) {
        String username = r.p("username"), password = r.p("password");
        if (username == null || password == null)
            throw new ApiError(400, "3", "INVALID", "Username and password are required");
        ObjectNode eng = engineerByUsername(username.trim());
        if (eng == null || !password.equals(eng.path("password").asText()))
            throw new ApiError(401, "10", "UNAUTHORIZED", "Incorrect username or password");
        if (eng.path("details").path("active").asInt() != 1)
            throw new ApiError(401, "10", "UNAUTHORIZED", "This account has been disabled");
        String type = r.p("type");
        if (type != null && !type.equals("2"))
            throw new ApiError(403, "4", "FORBIDDEN", "This account can only use the Nimbus Engineer app");
        Session s = new Session();
        s.userId = userId(eng);
        issueKeys(s);
        return signInResult(s, eng);
    }

    private ObjectNode refresh(Req r) {
        String token = r.p("refresh_token");
        Session s = token == null ? null : byRefresh.get(token);
        if (s == null) throw new ApiError(401, "12", "UNAUTHORIZED", "Refresh key is not valid, please sign in again");
        ObjectNode eng = engineerById(s.userId);
        if (refreshRefused.contains(s.userId) || !eng.path("refresh_allowed").asBoolean(true))
            throw new ApiError(401, "12", "UNAUTHORIZED", "Refresh refused, please sign in again");
        if (eng.path("details").path("active").asInt() != 1)
            throw new ApiError(401, "10", "UNAUTHORIZED", "This account has been disabled");
        if (s.auth != null) byAuth.remove(s.auth);
        byRefresh.remove(s.refresh);
        issueKeys(s);   // rotates both keys; the old ones stop working
        return signInResult(s, eng);
    }

    private void issueKeys(Session s) {
        s.auth = newKey();
        s.refresh = newKey();
        long ttl = data.path("auth").path("key_ttl_seconds").asLong(0);
        s.expires = ttl > 0 ? System.currentTimeMillis() + ttl * 1000 : Long.MAX_VALUE;
        byAuth.put(s.auth, s);
        byRefresh.put(s.refresh, s);
    }

    private String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private ObjectNode signInResult(Session s, ObjectNode eng) {
        ObjectNode o = nf.objectNode();
        o.put("message", "OK");
        o.put("server_time", now());
        o.putNull("device_serial");
        o.put("refresh_key", s.refresh);
        o.set("data", user(eng));
        ObjectNode k = o.putObject("auth_key");
        k.put("key", s.auth);
        k.put("user_id", s.userId);
        return o;
    }

    private Session session(Req r) {
        String key = r.p("key");
        Session s = key == null ? null : byAuth.get(key);
        if (s == null) throw new ApiError(401, "11", "UNAUTHORIZED", "Auth key is not valid");
        if (System.currentTimeMillis() > s.expires) {
            byAuth.remove(key);
            s.auth = null;
            throw new ApiError(401, "11", "UNAUTHORIZED", "Auth key has expired");
        }
        if (engineerById(s.userId).path("details").path("active").asInt() != 1)
            throw new ApiError(401, "10", "UNAUTHORIZED", "This account has been disabled");
        return s;
    }

    private ObjectNode signOut(Session s) {
        byAuth.remove(s.auth);
        byRefresh.remove(s.refresh);
        ObjectNode o = nf.objectNode();   // SignOutResult
        o.put("message", "OK");
        o.put("server_time", now());
        o.put("data", "Signed out");
        return o;
    }

    // ---- user data --------------------------------------------------------------------------

    private ObjectNode userData(ObjectNode me) {
        ObjectNode d = nf.objectNode();
        ArrayNode list = nf.arrayNode();
        for (JsonNode id : me.path("site_ids")) {
            ObjectNode site = sites.get(id.asInt());
            if (site != null) list.add(siteDetails(site));
        }
        d.set("sites", counted(list));
        ArrayNode alerts = nf.arrayNode();
        for (JsonNode a : data.path("alerts")) {
            if (a.has("user_ids") && !contains(a.get("user_ids"), userId(me))) continue;
            ObjectNode al = shape(a, ALERT);
            if (al.hasNonNull("data")) al.put("data", al.get("data").asText().replace("{base}", base == null ? "" : base));
            alerts.add(al);
        }
        d.set("alerts", counted(alerts));
        ArrayNode settings = nf.arrayNode();
        for (JsonNode s : data.path("settings")) settings.add(shape(s, SETTING));
        d.set("settings", counted(settings));
        d.set("attachmentFolders", data.has("attachment_folders") ? data.get("attachment_folders").deepCopy() : nf.objectNode());
        return d;
    }

    private ObjectNode siteDetails(ObjectNode site) {   // SiteEngineerDetails
        Svc svc = services.get(site.path("id").asInt());
        ObjectNode o = nf.objectNode();
        o.put("id", site.path("id").asInt());
        o.put("service_id", text(site, "service_id"));
        o.put("reference", site.path("reference").asText(""));
        o.put("name", site.path("name").asText(""));
        o.put("service_start", svc == null ? null : svc.start);
        o.put("notes", site.path("notes").asText(""));
        o.put("hasDevice", site.path("hasDevice").asBoolean(false));
        o.set("client", shape(byId(data.path("clients"), site.path("client_id").asInt()), CLIENT));
        o.set("protocol", shape(protocol(site), PROTOCOL));
        o.set("engineer", svc == null ? nf.nullNode() : user(engineerById(svc.engineerId)));
        ArrayNode visits = o.putArray("visits");
        for (JsonNode v : site.path("visits")) {
            ObjectNode sv = shape(v, VISIT);
            JsonNode eid = v.get("engineer_id");
            ObjectNode eng = eid == null || eid.isNull() ? null : engineerById(eid.asInt());
            sv.set("engineer", eng == null ? nf.nullNode() : user(eng));
            visits.add(sv);
        }
        return o;
    }

    private ObjectNode startData(ObjectNode site) {   // ServiceStartData
        ObjectNode o = nf.objectNode();
        o.put("permissions", site.path("permissions").asInt(0));
        ArrayNode users = nf.arrayNode();
        for (JsonNode e : data.path("engineers")) users.add(user((ObjectNode) e));
        ObjectNode u = o.putObject("users");
        u.set("data", users);
        u.put("count", users.size());
        ObjectNode toc = o.putObject("toc");
        toc.put("count", site.path("toc").size());
        toc.set("custom_columns", site.has("custom_columns") ? site.get("custom_columns").deepCopy() : nf.objectNode());
        toc.set("data", site.path("toc").deepCopy());
        ArrayNode tasks = o.putArray("tasks");
        for (JsonNode t : site.path("tasks")) tasks.add(shape(t, TASK));
        ObjectNode types = o.putObject("asset_types");
        for (Iterator<Map.Entry<String, JsonNode>> it = site.path("asset_types").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            types.set(e.getKey(), shape(e.getValue(), ASSET_TYPE));
        }
        ArrayNode comments = o.putArray("device_comments");
        for (JsonNode c : data.path("device_comments")) comments.add(shape(c, COMMENT));
        ArrayNode tr = o.putArray("task_results");
        for (JsonNode t : site.path("task_results")) tr.add(shape(t, TASK_RESULT));
        return o;
    }

    // ---- services ---------------------------------------------------------------------------

    private ObjectNode serviceStart(Req r, ObjectNode me) {
        ObjectNode site = siteByServiceId(me, req(r, "id"));
        int siteId = site.path("id").asInt(), myId = userId(me);
        if (!site.path("hasDevice").asBoolean(false))
            throw new ApiError(409, "3", "NO_DEVICE", "No device attached to " + site.path("name").asText());
        Integer visit = optInt(r, "visit_schedule");
        if (visit != null && (visit < 0 || visit >= site.path("visits").size()))
            throw new ApiError(400, "3", "INVALID", "visit_schedule " + visit + " is not a visit of this site");
        Svc cur = services.get(siteId);
        if (cur != null && cur.engineerId != myId) {
            if (!"1".equals(r.p("confirm"))) {
                throw new ApiError(409, "1", "CONFLICT", site.path("name").asText() + " is already being serviced by "
                        + engineerById(cur.engineerId).path("details").path("name").asText() + " (since " + cur.start
                        + " UTC). Do you want to take over the service?");
            }
            ended.add(new ServiceRecord(siteId, text(site, "service_id"), cur.engineerId, cur.start, now(),
                    visitId(site, cur.visit), null, false, Collections.emptyMap(), "taken over by " + myId));
            cur = null;
        }
        if (cur == null) {
            cur = new Svc();
            cur.engineerId = myId;
            cur.start = now();
            services.put(siteId, cur);
        }
        if (r.p("gcm_id") != null) { cur.gcm = r.p("gcm_id"); gcmTokens.put(myId, cur.gcm); }
        if (visit != null) cur.visit = visit;
        return ok(startData(site));
    }

    private ObjectNode serviceEnd(Req r, ObjectNode me) {
        ObjectNode site = siteByServiceId(me, req(r, "id"));
        int siteId = site.path("id").asInt();
        Svc svc = myService(site, me);
        Map<Integer, Map<String, String>> tasks = taskFields(r, "", site);
        if (r.has("task_count")) {
            reqInt(r, "task_count");
            for (JsonNode t : site.path("tasks")) {
                if (t.path("type").asInt() != 5 || !t.path("required").asBoolean(false)) continue;
                Map<String, String> res = tasks.get(t.path("id").asInt());
                if (res == null || res.get("result") == null || res.get("result").isEmpty())
                    throw new ApiError(400, "3", "INVALID", "Task \"" + t.path("desc").asText() + "\" is required");
            }
        }
        if (svc.visit != null) ((ObjectNode) site.path("visits").get(svc.visit)).put("complete", 1);
        if (!tasks.isEmpty()) {
            ArrayNode tr = nf.arrayNode();
            for (Map.Entry<Integer, Map<String, String>> e : tasks.entrySet()) tr.add(taskResultJson(e.getKey(), e.getValue()));
            site.set("task_results", tr);
        }
        ended.add(new ServiceRecord(siteId, text(site, "service_id"), svc.engineerId, svc.start, now(),
                visitId(site, svc.visit), r.p("comments"), "1".equals(r.p("send_report")), tasks, "end"));
        services.remove(siteId);
        return ok(nf.textNode("Service ended"));
    }

    private ObjectNode tokenChanged(Req r, ObjectNode me) {
        String gcm = req(r, "gcm_id");
        int n = 0;
        for (Svc s : services.values()) if (s.engineerId == userId(me)) { s.gcm = gcm; n++; }
        gcmTokens.put(userId(me), gcm);
        return ok(nf.textNode("Token updated for " + n + " service(s)"));
    }

    private ObjectNode serviceTested(Req r, ObjectNode me) {
        String serviceId = req(r, "service_id");
        ObjectNode site;
        boolean live;
        if (serviceId.startsWith("s_")) {   // site viewed, not serviced: codes/columns only
            site = site(me, parseInt(serviceId.substring(2), "service_id"));
            live = false;
        } else {
            site = siteByServiceId(me, serviceId);
            myService(site, me);
            live = true;
        }
        int count = reqInt(r, "test_count");
        if (count < 0 || count > 10000) throw new ApiError(400, "3", "INVALID", "test_count out of range");
        // validate everything first, so a bad upload changes nothing
        for (int i = 0; i < count; i++) {
            String pre = "test_" + i + "_";
            int dev = reqInt(r, pre + "device_id");
            if (findEntry(site, dev) == null)
                throw new ApiError(404, "2", "NOT_FOUND", "Device " + dev + " is not on " + site.path("name").asText());
            String tested = r.p(pre + "tested");
            if (tested != null) {
                if (!live) throw new ApiError(409, "4", "NO_SERVICE", "Results can only be uploaded during a service");
                if (!Arrays.asList("P", "F", "A", "U").contains(tested))
                    throw new ApiError(400, "3", "INVALID", "Unknown result \"" + tested + "\" for device " + dev);
                parseDate(req(r, pre + "date"));
            }
            taskFields(r, pre, site);
        }
        ArrayNode ids = nf.arrayNode();
        int siteId = site.path("id").asInt(), myId = userId(me);
        for (int i = 0; i < count; i++) {
            String pre = "test_" + i + "_";
            int dev = reqInt(r, pre + "device_id");
            ObjectNode e = findEntry(site, dev);
            Map<String, String> fields = new TreeMap<>();
            for (String k : r.params.keySet()) if (k.startsWith(pre)) fields.put(k.substring(pre.length()), r.p(k));
            Map<Integer, Map<String, String>> tasks = taskFields(r, pre, site);
            if (live && r.p(pre + "tested") != null) {
                e.put("tested", r.p(pre + "tested"));
                e.put("tested_date", r.p(pre + "date"));
                e.put("comments", r.p(pre + "comments"));
                e.put("db_level", parseDouble(r.p(pre + "db_level"), 0));
                e.put("user_id", myId);
                if (r.has(pre + "lat")) {
                    e.put("lat", parseDouble(r.p(pre + "lat"), 0));
                    e.put("lon", parseDouble(r.p(pre + "lon"), 0));
                    e.put("altitude", parseDouble(r.p(pre + "altitude"), 0));
                    e.put("accuracy", parseDouble(r.p(pre + "accuracy"), 0));
                }
            }
            if (r.has(pre + "code")) { e.put("barcode", r.p(pre + "code")); e.put("barcode_type", r.p(pre + "code_type")); }
            if (r.has(pre + "product_code")) e.put("product_barcode", r.p(pre + "product_code"));
            for (Iterator<String> it = site.path("custom_columns").fieldNames(); it.hasNext(); ) {
                String col = it.next();
                if (r.p(pre + col) != null) columns(e).put(col, r.p(pre + col));
            }
            if (live && !tasks.isEmpty()) {
                ObjectNode tr = e.path("task_results").isObject() ? (ObjectNode) e.get("task_results") : nf.objectNode();
                for (Map.Entry<Integer, Map<String, String>> t : tasks.entrySet())
                    tr.set(String.valueOf(t.getKey()), taskResultJson(t.getKey(), t.getValue()));
                e.set("task_results", tr);
            }
            FilePart photo = live ? r.files.get(pre + "image") : null;
            if (photo != null) photos.put(siteId + "/" + dev, photo);
            else if (live && "true".equals(r.p(pre + "remove_image"))) photos.remove(siteId + "/" + dev);
            TestResult t = new TestResult(nextResultId++, siteId, serviceId, myId, dev, now(), fields, tasks,
                    photo == null ? null : photo.filename(), photo == null ? null : photo.contentType(),
                    photo == null ? null : photo.bytes());
            results.add(t);
            ids.add(t.id());
        }
        ObjectNode d = nf.objectNode();
        d.put("count", count);
        d.set("ids", ids);
        return ok(d);
    }

    private ObjectNode serviceCommand(Req r, ObjectNode me) {
        ObjectNode site = siteByServiceId(me, req(r, "service_id"));
        myService(site, me);
        int number = reqInt(r, "command_number");
        String param = r.p("param_1");
        if (number != 11 && number != 12) throw new ApiError(400, "3", "INVALID", "Unknown command " + number);
        if (protocol(site).path("firmware_number").asInt() != 9)
            throw new ApiError(400, "3", "INVALID", "Find device is not supported by " + protocol(site).path("name").asText());
        Matcher m = param == null ? null : Pattern.compile("LD(-?\\d+)\\|(-?\\d+)\\|(-?\\d+)\\|(-?\\d+)\\|(-?\\d+)\\|(.*)").matcher(param);
        if (m == null || !m.matches()) throw new ApiError(400, "3", "INVALID", "Bad find parameter: " + param);
        ObjectNode found = null;
        for (JsonNode e : site.path("toc")) {
            if (e.path("domain").asInt() == Integer.parseInt(m.group(1)) && e.path("panel").asInt() == Integer.parseInt(m.group(2))
                    && e.path("loop").asInt() == Integer.parseInt(m.group(3)) && e.path("address").asInt() == Integer.parseInt(m.group(4))
                    && e.path("sub_address").asInt() == Integer.parseInt(m.group(5))
                    && m.group(6).equals(e.path("address_type").asText("null"))) { found = (ObjectNode) e; break; }
        }
        if (found == null) throw new ApiError(404, "2", "NOT_FOUND", "No device at " + param.substring(2));
        commands.add(new Command(site.path("id").asInt(), userId(me), number, param, found.path("id").asInt()));
        return ok(nf.textNode("Find " + (number == 11 ? "on" : "off") + " sent for " + found.path("desc").asText()));
    }

    private ObjectNode serviceAsset(Req r, ObjectNode me) {
        ObjectNode site = site(me, reqInt(r, "site_id"));
        String siteName = site.path("name").asText();
        if ((site.path("permissions").asInt(0) & 2) == 0)
            throw new ApiError(403, "4", "FORBIDDEN", "You may not edit assets on " + siteName);
        Integer rowId = optInt(r, "toc_row_id");
        ArrayNode toc = (ArrayNode) site.get("toc");
        if ("1".equals(r.p("remove"))) {
            if (rowId == null) throw new ApiError(400, "3", "INVALID", "toc_row_id is required");
            ObjectNode e = findEntry(site, rowId);
            if (e == null) throw new ApiError(404, "2", "NOT_FOUND", "Asset " + rowId + " is not on " + siteName);
            for (int i = 0; i < toc.size(); i++) if (toc.get(i) == e) { toc.remove(i); break; }
            for (JsonNode o : toc) if (o.path("replaced_by_id").asInt() == rowId) ((ObjectNode) o).put("replaced_by_id", 0);
            ObjectNode out = e.deepCopy();
            out.put("removed", true);
            return ok(out);
        }
        String desc = r.p("desc"), assetType = r.p("asset_type");
        if (desc == null || desc.trim().length() < 3)
            throw new ApiError(400, "3", "INVALID", "Desc is required and must be at least 3 characters");
        if (assetType == null || assetType.isEmpty()) throw new ApiError(400, "3", "INVALID", "asset_type is required");
        if (!site.path("asset_types").has(assetType) && !BUILTIN_TYPES.contains(assetType))
            throw new ApiError(400, "3", "INVALID", "Unknown asset type \"" + assetType + "\"");
        boolean asset = "1".equals(r.p("asset"));
        int loop = optInt(r, "loop") == null ? 0 : optInt(r, "loop"), zone = optInt(r, "zone") == null ? 0 : optInt(r, "zone");
        if (loop < 0 || zone < 0) throw new ApiError(400, "3", "INVALID", "Zone number, must be a number >= 0");
        String barcode = emptyToNull(r.p("barcode")), product = emptyToNull(r.p("product_barcode"));
        int replaces = optInt(r, "replaces_id") == null ? 0 : optInt(r, "replaces_id");
        ObjectNode e = rowId == null ? null : findEntry(site, rowId);
        if (rowId != null && e == null) throw new ApiError(404, "2", "NOT_FOUND", "Asset " + rowId + " is not on " + siteName);
        for (JsonNode o : toc) {
            if (o == e) continue;
            for (String code : new String[]{barcode, product}) {
                if (code != null && (code.equals(text(o, "barcode")) || code.equals(text(o, "product_barcode"))))
                    throw new ApiError(409, "3", "DUPLICATE", "Barcode " + code + " is already used by \"" + o.path("desc").asText() + "\"");
            }
        }
        ObjectNode replaced = null;
        if (replaces != 0) {
            replaced = findEntry(site, replaces);
            if (replaced == null) throw new ApiError(404, "2", "NOT_FOUND", "Replaced asset " + replaces + " is not on " + siteName);
        }
        if (e == null) {
            e = shape(nf.objectNode(), TOC);
            e.put("id", nextTocId++);
            e.put("user_created", true);
            e.put("user_id", userId(me));
            int max = 0;   // next number: flat for assets, per loop otherwise (as Site.getNextAssetNumber)
            for (JsonNode o : toc) if (asset || o.path("loop").asInt() == loop) max = Math.max(max, o.path("address").asInt());
            e.put("address", max + 1);
            e.put("address_type", asset ? "A" : "D");
            toc.add(e);
        }
        e.put("lcs_type", assetType);
        e.put("type", r.p("type"));
        e.put("desc", desc.trim());
        e.put("asset", asset);
        e.put("loop", loop);
        e.put("zone", zone);
        e.put("zone_desc", r.p("zone_desc"));
        e.put("barcode", barcode);
        e.put("barcode_type", barcode == null ? null : r.p("barcode_type"));
        e.put("product_barcode", product);
        e.put("replaces_id", replaces);
        for (Iterator<String> it = site.path("custom_columns").fieldNames(); it.hasNext(); ) {
            String col = it.next();
            if (r.p(col) != null) columns(e).put(col, r.p(col));
        }
        if (replaced != null && replaced != e) replaced.put("replaced_by_id", e.path("id").asInt());
        return ok(e.deepCopy());
    }

    private ObjectNode serviceAttachment(Req r, ObjectNode me) {
        ObjectNode site = site(me, reqInt(r, "site_id"));
        int folderId = reqInt(r, "folder_id");
        JsonNode folder = data.path("attachment_folders").get(String.valueOf(folderId));
        if (folder == null) throw new ApiError(400, "3", "INVALID", "Unknown attachment folder " + folderId);
        String filename = r.p("filename");
        if (filename == null || filename.trim().length() < 3) throw new ApiError(400, "3", "INVALID", "Filename is required.");
        FilePart f = r.files.get("upload_file");
        if (f == null) throw new ApiError(400, "3", "INVALID", "No upload_file part in the request");
        if (f.bytes().length == 0) throw new ApiError(400, "3", "INVALID", "The uploaded file is empty");
        attachments.add(new Attachment(nextAttachmentId++, site.path("id").asInt(), folderId, folder.asText(), filename.trim(),
                r.p("comments"), f.filename(), f.contentType(), f.bytes(), userId(me), now()));
        return ok(nf.textNode("Attachment saved to " + folder.asText()));
    }

    private ObjectNode notifications(Req r, ObjectNode me) {
        ObjectNode site = site(me, reqInt(r, "site_id"));
        int siteId = site.path("id").asInt();
        ArrayNode list = nf.arrayNode();
        for (ObjectNode e : events) {
            long id = e.path("id").asLong();
            if (e.path("site_id").asInt() == siteId && handedOut.add(id)) list.add(eventJson(e));
        }
        ObjectNode d = nf.objectNode();   // EventsData
        d.set("events", counted(list));
        d.put("site_id", siteId);
        return ok(d);
    }

    private ObjectNode notificationsReceipt(Req r, ObjectNode me) {
        int siteId = site(me, reqInt(r, "site_id")).path("id").asInt();
        int count = reqInt(r, "count"), dropped = 0;
        for (int i = 0; i < count; i++) {
            String v = req(r, "notification_" + i);
            long id;
            try { id = Long.parseLong(v.trim()); }
            catch (NumberFormatException ex) { throw new ApiError(400, "3", "INVALID", "notification_" + i + " is not a number"); }
            for (Iterator<ObjectNode> it = events.iterator(); it.hasNext(); ) {
                ObjectNode e = it.next();
                if (e.path("id").asLong() == id && e.path("site_id").asInt() == siteId) { it.remove(); handedOut.remove(id); dropped++; }
            }
        }
        return ok(nf.textNode(dropped + " receipt(s) recorded"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private ObjectNode ok(JsonNode payload) {
        ObjectNode o = nf.objectNode();
        o.put("message", "OK");
        o.put("server_time", now());
        o.set("data", payload);
        return o;
    }

    private ObjectNode counted(ArrayNode list) {
        ObjectNode o = nf.objectNode();
        o.put("count", list.size());
        o.set("data", list);
        return o;
    }

    private ObjectNode shape(JsonNode src, Object[][] spec) {
        ObjectNode o = nf.objectNode();
        for (Object[] f : spec) {
            String k = (String) f[0];
            JsonNode v = src == null ? null : src.get(k);
            if (v != null) { o.set(k, v.deepCopy()); continue; }
            Object d = f[1];
            if (d == null) o.putNull(k);
            else if (d instanceof Integer i) o.put(k, i);
            else if (d instanceof Long l) o.put(k, l);
            else if (d instanceof Double x) o.put(k, x);
            else if (d instanceof Boolean b) o.put(k, b);
            else if ("{}".equals(d)) o.putObject(k);
            else o.put(k, (String) d);
        }
        return o;
    }

    private ObjectNode user(ObjectNode eng) { return shape(eng.path("details"), USER); }

    private ObjectNode taskResultJson(int id, Map<String, String> t) {
        ObjectNode o = nf.objectNode();
        o.put("id", id);
        o.put("created_at", t.get("created_at"));
        o.put("result", t.get("result"));
        o.put("weight", parseDouble(t.get("weight"), 0));
        o.put("comments", t.get("comments"));
        return o;
    }

    /** Collects <pre>task_<id>, _comments, _weight, _created_at; task ids must be tasks of the site. */
    private Map<Integer, Map<String, String>> taskFields(Req r, String pre, ObjectNode site) {
        Map<Integer, Map<String, String>> tasks = new TreeMap<>();
        Pattern tp = Pattern.compile(Pattern.quote(pre) + "task_(-?\\d+)");
        for (String k : r.params.keySet()) {
            Matcher m = tp.matcher(k);
            if (!m.matches()) continue;
            int id = Integer.parseInt(m.group(1));
            if (byId(site.path("tasks"), id) == null)
                throw new ApiError(400, "3", "INVALID", "Task " + id + " is not a task of " + site.path("name").asText());
            Map<String, String> t = new LinkedHashMap<>();
            t.put("result", r.p(k));
            t.put("comments", r.p(k + "_comments"));
            t.put("weight", r.p(k + "_weight"));
            t.put("created_at", r.p(k + "_created_at"));
            tasks.put(id, t);
        }
        return tasks;
    }

    private Svc myService(ObjectNode site, ObjectNode me) {
        Svc svc = services.get(site.path("id").asInt());
        if (svc == null) throw new ApiError(409, "4", "NO_SERVICE", "No service is in progress on " + site.path("name").asText());
        if (svc.engineerId != userId(me))
            throw new ApiError(409, "4", "NO_SERVICE", "The service on " + site.path("name").asText() + " is now run by "
                    + engineerById(svc.engineerId).path("details").path("name").asText());
        return svc;
    }

    private ObjectNode site(ObjectNode me, int siteId) {
        ObjectNode site = sites.get(siteId);
        if (site == null) throw new ApiError(404, "2", "NOT_FOUND", "Site " + siteId + " not found");
        if (!contains(me.path("site_ids"), siteId))
            throw new ApiError(403, "4", "FORBIDDEN", "You are not assigned to " + site.path("name").asText());
        return site;
    }

    private ObjectNode siteByServiceId(ObjectNode me, String serviceId) {
        for (ObjectNode s : sites.values())
            if (serviceId.equals(text(s, "service_id"))) return site(me, s.path("id").asInt());
        throw new ApiError(404, "2", "NOT_FOUND", "No device with service id " + serviceId);
    }

    private ObjectNode findEntry(ObjectNode site, int id) {
        for (JsonNode e : site.path("toc")) if (e.path("id").asInt() == id) return (ObjectNode) e;
        return null;
    }

    private ObjectNode columns(ObjectNode e) {
        if (!e.path("column_values").isObject()) e.putObject("column_values");
        return (ObjectNode) e.get("column_values");
    }

    private Integer visitId(ObjectNode site, Integer idx) {
        return idx == null || idx >= site.path("visits").size() ? null : site.path("visits").get(idx).path("id").asInt();
    }

    private JsonNode protocol(ObjectNode site) { return byId(data.path("protocols"), site.path("protocol_id").asInt()); }

    private ObjectNode completeEvent(JsonNode src, int siteId) {
        ObjectNode site = sites.get(siteId);
        ObjectNode e = shape(src, EVENT);
        if (site != null) {
            JsonNode proto = protocol(site), client = byId(data.path("clients"), site.path("client_id").asInt());
            e.put("site_id", siteId);
            if (!src.hasNonNull("site_name")) e.put("site_name", site.path("name").asText());
            if (!src.hasNonNull("protocol_number") && proto != null) e.put("protocol_number", proto.path("firmware_number").asInt());
            if (!src.hasNonNull("protocol_name") && proto != null) e.put("protocol_name", proto.path("name").asText());
            if (!src.hasNonNull("client_id") && client != null) e.put("client_id", client.path("id").asInt());
            if (!src.hasNonNull("client_name") && client != null) e.put("client_name", client.path("name").asText());
        }
        if (!src.hasNonNull("timestamp")) e.put("timestamp", now());
        if (!src.hasNonNull("address_type")) e.put("address_type", "D");   // the client compares it unguarded
        return e;
    }

    /** EventMessage JSON; timestamp is a java.util.Date on the client, so send ISO-8601 UTC. */
    private ObjectNode eventJson(ObjectNode e) {
        ObjectNode o = e.deepCopy();
        o.put("timestamp", ISO_FMT.format(parseDate(e.path("timestamp").asText())));
        return o;
    }

    private ObjectNode engineerByUsername(String username) {
        for (JsonNode e : data.path("engineers")) if (username.equals(e.path("username").asText())) return (ObjectNode) e;
        return null;
    }

    private ObjectNode engineerById(int id) {
        for (JsonNode e : data.path("engineers")) if (userId(e) == id) return (ObjectNode) e;
        return null;
    }

    private static int userId(JsonNode eng) { return eng.path("details").path("id").asInt(); }

    private static JsonNode byId(JsonNode list, int id) {
        for (JsonNode n : list) if (n.path("id").asInt() == id) return n;
        return null;
    }

    private static boolean contains(JsonNode list, int v) {
        for (JsonNode n : list) if (n.asInt() == v) return true;
        return false;
    }

    private static String text(JsonNode o, String k) {
        JsonNode v = o.get(k);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static String emptyToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    private static String req(Req r, String k) {
        String v = r.p(k);
        if (v == null || v.isEmpty()) throw new ApiError(400, "3", "INVALID", k + " is required");
        return v;
    }

    private static int reqInt(Req r, String k) { return parseInt(req(r, k), k); }

    private static Integer optInt(Req r, String k) {
        String v = r.p(k);
        return v == null || v.isEmpty() ? null : parseInt(v, k);
    }

    private static int parseInt(String v, String k) {
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) { throw new ApiError(400, "3", "INVALID", k + " must be a number"); }
    }

    private static double parseDouble(String v, double def) {
        if (v == null || v.isEmpty()) return def;
        try { return Double.parseDouble(v.trim().replace(',', '.')); }   // the client formats with %f (default locale)
        catch (NumberFormatException e) { throw new ApiError(400, "3", "INVALID", "\"" + v + "\" is not a number"); }
    }

    private static String now() { return FMT.format(Instant.now()); }

    private static Instant parseDate(String s) {
        try {
            if (PLAIN_DATE.matcher(s).matches()) return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC);
            if (s.endsWith("Z")) return Instant.parse(s);
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (Exception e) {
            throw new ApiError(400, "3", "INVALID", "Bad date \"" + s + "\", expected yyyy-MM-dd HH:mm:ss");
        }
    }

    /** Replaces "now", "now+1d", "now-30d+4h" ... (units d/h/m/s) with "yyyy-MM-dd HH:mm:ss" UTC. */
    private JsonNode resolveDates(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = (ObjectNode) n;
            List<String> keys = new ArrayList<>();
            o.fieldNames().forEachRemaining(keys::add);
            for (String k : keys) {
                JsonNode v = o.get(k);
                if (v.isTextual()) { String d = relDate(v.asText()); if (d != null) o.put(k, d); }
                else resolveDates(v);
            }
        } else if (n.isArray()) {
            for (JsonNode v : n) resolveDates(v);
        }
        return n;
    }

    private static String relDate(String s) {
        Matcher m = REL_DATE.matcher(s);
        if (!m.matches()) return null;
        Instant t = Instant.now();
        Matcher term = REL_TERM.matcher(m.group(1));
        while (term.find()) {
            long n = Long.parseLong(term.group(2)) * (term.group(1).equals("-") ? -1 : 1);
            switch (term.group(3)) {
                case "d": t = t.plus(Duration.ofDays(n)); break;
                case "h": t = t.plus(Duration.ofHours(n)); break;
                case "m": t = t.plus(Duration.ofMinutes(n)); break;
                default: t = t.plus(Duration.ofSeconds(n));
            }
        }
        return FMT.format(t);
    }
}

/*
 * Stand-in for the vendor's web service (the app's only server), for tests and local runs.
 * Plain JDK HTTP server on 127.0.0.1 (default port 18080). POST {base}/{ApiName} takes an
 * AES-128-ECB zero-padded JSON object of strings (key as in HttpModleForPost, header
 * x-encryption: aes-128) and answers the same way with a JSON text holding an int ReturnCode.
 * State lives in memory; uploaded files go to a temp directory. Paid features are never granted:
 * licence, receipt and membership calls are always refused. Sleep/HRV numbers are simple
 * stand-ins computed from the uploaded files, not the vendor's analysis. GET pages and content: Content.
 */
package webstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WebServiceStub {
    public static final int DEFAULT_PORT = 18080;
    /** Same 16 key bytes as HttpModleForPost. */
    static final byte[] KEY = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r', '_', 'k', 'e', 'y', '0'};
    /** ReturnCodes: 0 ok, 1 licence/SN refused, 3 unknown user/group/code, 4 bad or missing data, 5 already joined, 6 not a member, 98 bad request, 99 unknown API. */
    static final int OK = 0, REFUSED = 1, UNKNOWN = 3, BAD = 4, JOINED = 5, NOT_MEMBER = 6;
    private static final String REGISTRY = "webstub.server";

    static WebServiceStub current;
    final HttpServer server;
    final int port;
    final File root;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<String> refusedCalls = new ArrayList<>();
    private int nextUser = 10001;

    static class User {
        String id, email, enId;
        final Map<String, String> profile = new TreeMap<>();
        final TreeMap<String, String> results = new TreeMap<>();   // record name -> list line
        final List<String> syncList = new ArrayList<>();          // uploaded RLfile_local.txt lines
        final TreeMap<Long, double[]> singleO2 = new TreeMap<>();  // time -> spo2, hr, pi
        final List<String> remote = new ArrayList<>(), alarms = new ArrayList<>();
        File dir;
    }

    static class Group {
        final String id, name, code;   // code null = open group
        final Set<String> members = new HashSet<>();
        Group(String id, String name, String code) { this.id = id; this.name = name; this.code = code; }
    }

    private WebServiceStub(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        root = Files.createTempDirectory("webstub").toFile();
        groups.put("1", new Group("1", "Sleep Health Community", null));
        groups.put("2", new Group("2", "Sleep Clinic Care Team", "CARE01"));
        groups.put("3", new Group("3", "Family Care", "FAM123"));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    // ---- lifecycle (static API for tests and main) ----

    /**
     * Starts the service on 127.0.0.1:port with fresh state; no-op if already running there. A
     * port held by another process is waited for, up to 30 s.
     */
    public static synchronized void start(int port) {
        if (current != null && current.port == port) return;
        stop();
        Object other = System.getProperties().get(REGISTRY + port);   // started from another class loader
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        long until = System.currentTimeMillis() + 30000;
        while (current == null) {
            try {
                current = new WebServiceStub(port);
            } catch (IOException e) {
                if (!(e instanceof java.net.BindException) || System.currentTimeMillis() > until)
                    throw new IllegalStateException("cannot start web service stub on port " + port, e);
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw new IllegalStateException(ie); }
            }
        }
        System.getProperties().put(REGISTRY + port, current.server);
    }

    public static void start() { start(DEFAULT_PORT); }

    public static synchronized void stop() {
        if (current == null) return;
        current.server.stop(0);
        ((java.util.concurrent.ExecutorService) current.server.getExecutor()).shutdownNow();
        System.getProperties().remove(REGISTRY + current.port);
        deleteTree(current.root);
        current = null;
    }

    public static String baseUrl() { return "http://127.0.0.1:" + (current != null ? current.port : DEFAULT_PORT); }

    /** Registers (or finds) the account for an e-mail address, as the login page does; returns its user id. */
    public static synchronized String registerUser(String email) { return cur().userFor(email).id; }

    // ---- read-only views for tests ----
    public static synchronized Map<String, String> profile(String uid) { User u = cur().users.get(uid); return u == null ? null : new TreeMap<>(u.profile); }
    public static synchronized List<String> syncList(String uid) { return new ArrayList<>(cur().users.get(uid).syncList); }
    public static synchronized List<String> results(String uid) { return new ArrayList<>(cur().users.get(uid).results.values()); }
    public static synchronized List<String> remoteData(String uid) { return new ArrayList<>(cur().users.get(uid).remote); }
    public static synchronized List<String> alarms(String uid) { return new ArrayList<>(cur().users.get(uid).alarms); }
    public static synchronized int singleO2Count(String uid) { return cur().users.get(uid).singleO2.size(); }
    public static synchronized List<String> refusedCalls() { return new ArrayList<>(cur().refusedCalls); }
    public static synchronized byte[] storedFile(String uid, String name) {
        try { File f = new File(cur().users.get(uid).dir, name); return f.isFile() ? Files.readAllBytes(f.toPath()) : null; }
        catch (IOException e) { return null; }
    }

    public static void main(String[] args) throws InterruptedException {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(p);
        System.out.println("web service stub listening on " + baseUrl());
        Thread.currentThread().join();
    }

    private static WebServiceStub cur() {
        if (current == null) throw new IllegalStateException("web service stub not started");
        return current;
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String path = ex.getRequestURI().getPath();
                String api = path.substring(path.lastIndexOf('/') + 1);
                byte[] body = ex.getRequestBody().readAllBytes();
                JsonObject reply;
                int status = 200;
                JsonObject req = null;
                try {
                    req = JsonParser.parseString(decrypt(body)).getAsJsonObject();
                } catch (Exception e) {
                    status = 400;
                }
                if (req == null) reply = rc(98);
                else synchronized (WebServiceStub.class) { reply = api(api, req); }
                if (reply == null) { status = 404; reply = rc(99); }
                byte[] out = encrypt(reply.toString());
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                ex.getResponseHeaders().set("x-encryption", "aes-128");
                send(ex, status, out);
            } else {
                Content.page(this, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, byte[] out) throws IOException {
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** AES-128-ECB, NoPadding. */
    static Cipher aes(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(KEY, "AES"));
        return c;
    }

    /** Text zero-padded to 16 bytes, then encrypted (as AES128Utils.doEncrypt). */
    static byte[] encrypt(String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return aes(Cipher.ENCRYPT_MODE).doFinal(Arrays.copyOf(b, (b.length + 15) / 16 * 16));
    }

    /** Decrypts and strips the trailing zero bytes (as AES128Utils.doDecrypt). */
    static String decrypt(byte[] data) throws Exception {
        byte[] o = aes(Cipher.DECRYPT_MODE).doFinal(data);
        int n = o.length;
        while (n > 0 && o[n - 1] == 0) n--;
        return new String(o, 0, n, StandardCharsets.UTF_8);
    }

    static JsonObject rc(int code) { JsonObject o = new JsonObject(); o.addProperty("ReturnCode", code); return o; }

    /** ReturnCode OK with one more member. */
    static JsonObject ok(String key, JsonElement value) { JsonObject o = rc(OK); o.add(key, value); return o; }

    static String s(JsonObject req, String k) {
        JsonElement e = req.get(k);
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); e = a.get(a.size() - 1); }   // repeated name: last value
        return e.getAsString();
    }

    User userFor(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.email = email;
        u.enId = "e" + Integer.toHexString(u.id.hashCode() * 31 + 7);
        u.dir = new File(root, "users/" + u.id);
        u.dir.mkdirs();
        users.put(u.id, u);
        return u;
    }

    User userByEnId(String enId) {
        for (User u : users.values()) if (u.enId.equals(enId)) return u;
        return null;
    }

    // ---- API ----

    JsonObject api(String api, JsonObject req) throws Exception {
        switch (api) {
            case "SummaryRangeDataAES": return ok("Data", Content.ranges());
            case "QueryQAList": return ok("Data", Content.questions());
            case "VerifyReceiptAndroidForaAES": case "UpdateMemberUseDataAES":
                refusedCalls.add(api + " " + req);   // licence server: never grants
                return rc(REFUSED);
            default:
        }
        User u = users.get(s(req, "user_id"));
        switch (api) {
            case "UserProfileAES": case "UpdateUserProfileAES": case "SNAccountCheckAES": case "UploadFileAES":
            case "UploadHRVFileAES": case "AnalysisResultAES": case "SyncRLFileListAES": case "QrySingleO2AES":
            case "UploadSingleO2AES": case "UploadO2DataAES": case "UploadAlarmO2AES": case "QueryGroupListAES":
            case "RequestJoinGroupAES": case "CancelJoinGroupAES":
                if (u == null) return rc(UNKNOWN);
                break;
            default:
                return null;
        }
        switch (api) {
            case "UserProfileAES": return profileReply(u);
            case "UpdateUserProfileAES":
                for (String k : req.keySet()) if (!k.equals("user_id")) u.profile.put(k, s(req, k));
                return rc(OK);
            case "SNAccountCheckAES": {
                // No SN is ever bound to a paid licence here: bind (1) is refused, query (0) and
                // remote/consult (2) report nothing enabled.
                refusedCalls.add(api + " action=" + s(req, "action") + " sn=" + s(req, "sn"));
                JsonObject o = rc(REFUSED);
                o.addProperty("remote_en", 0);
                o.addProperty("consult_en", 0);
                return o;
            }
            case "UploadFileAES": return upload(u, req, false);
            case "UploadHRVFileAES": return upload(u, req, true);
            case "AnalysisResultAES": return analysisResult(u, req);
            case "SyncRLFileListAES": {
                String name = s(req, "deleteFileName").trim();
                if (!safe(name)) return rc(BAD);
                for (String n : new String[]{name, "W" + name, "N" + name}) new File(u.dir, n).delete();
                u.results.remove(name);
                u.syncList.removeIf(l -> l.split(",")[0].trim().equalsIgnoreCase(name));
                return rc(OK);
            }
            case "UploadSingleO2AES": {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                for (JsonElement e : JsonParser.parseString(s(req, "o2_data")).getAsJsonArray()) {
                    String[] v = e.getAsString().split(",");
                    if (v.length < 4) return rc(BAD);
                    u.singleO2.put(f.parse(v[3].trim()).getTime(), new double[]{
                            Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])});
                }
                return rc(OK);
            }
            case "QrySingleO2AES": {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long from = f.parse(s(req, "start_date")).getTime(), to = f.parse(s(req, "end_date")).getTime();
                JsonArray a = new JsonArray();
                for (Map.Entry<Long, double[]> e : u.singleO2.subMap(from, true, to, true).entrySet()) {
                    JsonObject r = new JsonObject();
                    r.addProperty("datetime", f.format(new Date(e.getKey())));
                    r.addProperty("spo2", e.getValue()[0]);
                    r.addProperty("hr", e.getValue()[1]);
                    r.addProperty("pi", e.getValue()[2]);
                    a.add(r);
                }
                return ok("Data", a);
            }
            case "UploadO2DataAES":
                for (JsonElement e : JsonParser.parseString(s(req, "o2_data")).getAsJsonArray()) u.remote.add(s(req, "sn") + "," + e.getAsString());
                return rc(OK);
            case "UploadAlarmO2AES":
                u.alarms.add(String.join(",", s(req, "sn"), s(req, "spo2"), s(req, "hr"), s(req, "alarm_spo2_value"),
                        s(req, "alarm_min_duration"), s(req, "datetime")));
                return rc(OK);
            case "QueryGroupListAES": {
                JsonArray a = new JsonArray();
                for (Group g : groups.values()) {
                    boolean in = g.members.contains(u.id);
                    if (g.code != null && !in) continue;   // coded groups are shown only to members
                    JsonObject r = new JsonObject();
                    r.addProperty("groupname", g.name);
                    r.addProperty("user_join_status", in ? 1 : 0);
                    r.addProperty("group_id", g.id);
                    a.add(r);
                }
                return ok("Data", a);
            }
            case "RequestJoinGroupAES": {
                String gid = s(req, "group_id"), code = s(req, "join_code");
                Group g = null;
                if (!gid.isEmpty()) { g = groups.get(gid); if (g != null && g.code != null) g = null; }
                else for (Group x : groups.values()) if (x.code != null && x.code.equalsIgnoreCase(code.trim())) g = x;
                if (g == null) return rc(UNKNOWN);
                if (g.members.contains(u.id)) return rc(JOINED);
                if (gid.isEmpty() && !"1".equals(s(req, "type"))) {   // valid code: ask the user to confirm
                    JsonObject o = rc(OK);
                    o.addProperty("Name", g.name);
                    return o;
                }
                g.members.add(u.id);
                return rc(OK);
            }
            case "CancelJoinGroupAES": {
                Group g = groups.get(s(req, "group_id"));
                return rc(g != null && g.members.remove(u.id) ? OK : UNKNOWN);
            }
            default: return null;
        }
    }

    private JsonObject profileReply(User u) {
        JsonObject o = rc(OK);
        // No paid membership is ever granted by this stand-in.
        for (String k : new String[]{"MEMBER_TYPE", "hrv_member_type", "bhrv_member_type", "member_use_num", "account_type",
                "vip_mon", "residue_count", "order_status", "Instant_HRV"}) o.addProperty(k, 0);
        for (String k : new String[]{"member_end_date", "hrv_member_end_date", "bhrv_member_end_date"}) o.addProperty(k, "");
        o.addProperty("account_name", u.email);
        o.addProperty("user_name", u.profile.getOrDefault("user_name", ""));
        o.addProperty("en_user_id", u.enId);
        return o;
    }

    static boolean safe(String name) { return name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*"); }

    private byte[] decodeFile(JsonObject req, String key) {
        String b = s(req, key);
        return b.isEmpty() ? null : Base64.getMimeDecoder().decode(b);
    }

    /** UploadFileAES, or UploadHRVFileAES (hrv: with an optional wave file): stores the file and keeps its list line. */
    private JsonObject upload(User u, JsonObject req, boolean hrv) throws IOException {
        String name = s(req, "file_name").trim();
        byte[] data = decodeFile(req, "file");
        if (!safe(name) || data == null) return rc(BAD);
        String text = new String(data, StandardCharsets.UTF_8), who = s(req, "user_name");
        if (hrv) {
            byte[] wave = decodeFile(req, "wfile");
            if (wave != null) Files.write(new File(u.dir, "W" + name).toPath(), wave);
            if (name.matches("H\\d{12}\\.txt")) u.results.put(name, Content.hrvLine(name, text, who));
            else if (name.matches("B\\d{12}\\.txt")) u.results.put(name, Content.bhrvLine(name, text, who, s(req, "breath_rate")));
        } else if (name.equals("RLfile_local.txt")) {   // the app's sync list (asked for later as Lfile_local.txt)
            u.syncList.clear();
            for (String l : text.split("\r?\n")) if (!l.trim().isEmpty()) u.syncList.add(l.trim());
        } else if (name.matches("S\\d{12}\\.txt")) {
            // A different recording already holds this name: move it on by whole minutes.
            for (int i = 0; i < 15 && u.results.containsKey(name)
                    && !Arrays.equals(Files.readAllBytes(new File(u.dir, name).toPath()), data); i++) name = shiftMinute(name);
            u.results.put(name, Content.sleepLine(name, text));
        }
        Files.write(new File(u.dir, name).toPath(), data);
        return ok("UpFilename", new JsonPrimitive(name));
    }

    static String shiftMinute(String sName) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
            return "S" + f.format(new Date(f.parse(sName.substring(1, 13)).getTime() + 60000L)) + ".txt";
        } catch (java.text.ParseException e) {
            return sName;
        }
    }

    private JsonObject analysisResult(User u, JsonObject req) {
        String mode = s(req, "mode"), file = s(req, "filename").trim();
        JsonArray a = new JsonArray();
        if (mode.equals("2") && file.equals("Lfile_local.txt")) {
            // The stored sync list, each entry completed with the result held for it, then the records analysed
            // since the list was stored: one line a record.
            Map<String, String> lines = new LinkedHashMap<>();
            for (String l : u.syncList) lines.putIfAbsent(l.split(",")[0].trim(), l);
            lines.putAll(u.results);
            for (String l : lines.values()) a.add(l);
        } else if (mode.equals("2") && file.equals("Lfile_server.txt")) {
            for (String l : u.results.values()) a.add(l);
        } else if (mode.equals("3")) {
            return rc(NOT_MEMBER);   // mailing a report is a member service
        } else if (mode.equals("5") && file.startsWith("N")) {
            String line = u.results.get(file.substring(1));   // the result text, in lines
            if (line == null) return rc(UNKNOWN);
            String[] v = line.split(","), label = line.startsWith("B") ? new String[]{"Mean HR (bpm)", "Coherence (%)", "Resonance (%)"}
                    : new String[]{"Mean HR (bpm)", "LF (ms2)", "HF (ms2)", null, "LF/HF"};
            for (int i = 0; i < label.length; i++) if (label[i] != null)   // fractions are shown as percentages, as the app does
                a.add(label[i] + ": " + (label[i].endsWith("(%)") ? Content.f1(100 * Double.parseDouble(v[i + 1])) : v[i + 1]) + "\n");
        } else {
            return rc(BAD);
        }
        return ok("resultData", a);
    }

    static void deleteTree(File f) {
        File[] k = f.listFiles();
        if (k != null) for (File c : k) deleteTree(c);
        f.delete();
    }
}

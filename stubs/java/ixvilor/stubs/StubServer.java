/*
 * Stand-in for the SIMPREGA server, which can't be had here: a small HTTP server
 * (JDK com.sun.net.httpserver + Gson) that speaks the app's protocol from local data files.
 *
 * New API, under /mobile.php/simprega/ : login, guarda, update_table, upload_file
 *   (answers {"result","msg","query","json_returned"}; json_returned is a JSON document as a string).
 * Old API, under /android.php/simprega/ : guardaRegistro, uploadFile (answers {"success","msg",...}).
 * Data: <dataDir>/users.json and <dataDir>/tables/<tabla>.json (arrays of row objects), re-read on
 * each request. Received records are appended as JSON lines to <uploadDir>;
 * uploaded files are saved in <uploadDir>.
 */
package ixvilor.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String NEW_API = "/mobile.php/simprega/";
    private static final String OLD_API = "/android.php/simprega/";
    // Same constants as the app's MCrypt class (AES/CBC/PKCS5Padding, lowercase hex).
    private static final String AES_KEY = "SimpregaAesKey16";
    private static final String AES_IV = "SimpregaInitVec1";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final File uploadDir;
    private final AtomicInteger nextRemoteId = new AtomicInteger(1000);

    /** One answer: HTTP status, JSON body, and a short outcome for the log. */
    private static final class Reply {
        final int status; final String body; final String outcome;
        Reply(int status, JsonObject body, String outcome) {
            this.status = status; this.body = GSON.toJson(body); this.outcome = outcome;
        }
    }

    /** One part of a multipart body. */
    private static final class Part {
        String name; String filename; byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private StubServer(HttpServer server, ExecutorService executor, File dataDir, File uploadDir) {
        this.server = server; this.executor = executor; this.dataDir = dataDir; this.uploadDir = uploadDir;
    }

    public static StubServer start(int port, File dataDir, File uploadDir) throws IOException {
        uploadDir.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        final StubServer stub = new StubServer(http, pool, dataDir, uploadDir);
        http.createContext("/", ex -> stub.handle(ex));
        http.setExecutor(pool);
        http.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        File uploads = new File(args.length > 2 ? args[2] : "target/stub-uploads");
        StubServer s = start(port, data, uploads);
        System.out.println("SIMPREGA stub server on http://127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.equals(NEW_API + "login")) r = login(parseForm(body));
            else if (path.equals(NEW_API + "guarda")) r = guarda(parseForm(body));
            else if (path.equals(NEW_API + "update_table")) r = updateTable(parseForm(body));
            else if (path.equals(NEW_API + "upload_file")) r = uploadFile(parseMultipart(body, type));
            else if (path.equals(OLD_API + "guardaRegistro")) r = guardaRegistro(parseForm(body));
            else if (path.equals(OLD_API + "uploadFile")) r = oldUploadFile(parseMultipart(body, type));
            else r = new Reply(404, answer(false, "No existe", null, null), "No existe");
        } catch (Exception e) {
            r = new Reply(500, answer(false, "Error del servidor: " + e, null, null), "error " + e);
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + r.status + " " + r.outcome);
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JsonObject answer(boolean result, String msg, String query, JsonElement json) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        o.addProperty("query", query);
        o.addProperty("json_returned", json == null ? null : GSON.toJson(json));
        return o;
    }

    private static Reply ok(String msg, String query, JsonElement json) {
        return new Reply(200, answer(true, msg, query, json), msg);
    }

    private static Reply fail(String msg) {
        return new Reply(200, answer(false, msg, null, null), "false: " + msg);
    }

    private static Reply old(int success, String msg, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("msg", msg);
        if (id != null) o.addProperty("id", id);
        return new Reply(200, o, success + ": " + msg);
    }

    // ---------------------------------------------------------------- new API

    private Reply login(Map<String, String> form) throws IOException {
        String username = form.containsKey("username") ? form.get("username").trim() : "";
        String password;
        try {
            password = decrypt(form.get("password"));
        } catch (Exception e) {
            return fail("Usuario o contraseña incorrectos");
        }
        for (JsonElement el : readJsonArray(new File(dataDir, "users.json"))) {
            JsonObject u = el.getAsJsonObject();
            if (str(u.get("username")).equalsIgnoreCase(username) && str(u.get("password")).equals(password)) {
                JsonObject user = new JsonObject();
                user.addProperty("user_id", str(u.get("user_id")));
                user.addProperty("name", str(u.get("name")));
                user.addProperty("username", str(u.get("username")));
                user.addProperty("full_name", str(u.get("full_name")));
                return ok("Bienvenido, " + str(u.get("full_name")), null, user);
            }
        }
        return fail("Usuario o contraseña incorrectos");
    }

    private Reply guarda(Map<String, String> form) throws IOException {
        String json = form.get("JSON");
        if (json == null || json.trim().isEmpty()) return fail("Falta el campo JSON");
        JsonObject all;
        try {
            all = GSON.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            return fail("JSON inválido: " + e.getMessage());
        }
        if (all == null) return fail("JSON inválido");
        String userId = form.get("user_id");
        JsonObject ids = new JsonObject();
        int n = 0;
        for (Map.Entry<String, JsonElement> table : all.entrySet()) {
            if (!table.getValue().isJsonObject()) return fail("JSON inválido: tabla " + table.getKey());
            JsonArray pairs = new JsonArray();
            for (Map.Entry<String, JsonElement> rec : table.getValue().getAsJsonObject().entrySet()) {
                Map<String, String> data = new LinkedHashMap<String, String>();
                if (rec.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> col : rec.getValue().getAsJsonObject().entrySet())
                        data.put(col.getKey(), str(col.getValue()));
                }
                String remoteId = String.valueOf(nextRemoteId.getAndIncrement());
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("table", table.getKey());
                row.put("local_id", rec.getKey());
                row.put("remote_id", remoteId);
                row.put("user_id", userId);
                row.put("data", data);
                appendLine("guarda.jsonl", GSON.toJson(row));
                JsonObject pair = new JsonObject();
                pair.addProperty("local_id", rec.getKey());
                pair.addProperty("remote_id", remoteId);
                pairs.add(pair);
                n++;
            }
            ids.add(table.getKey(), pairs);
        }
        return ok(n + " registros guardados", null, ids);
    }

    private Reply updateTable(Map<String, String> form) throws IOException {
        String tabla = form.get("tabla");
        String columns = form.get("columns");
        if (tabla == null || tabla.trim().isEmpty() || columns == null || columns.trim().isEmpty())
            return fail("Faltan tabla o columns");
        tabla = tabla.trim();
        File file = new File(new File(dataDir, "tables"), tabla + ".json");
        if (!tabla.matches("[A-Za-z0-9_]+") || !file.isFile()) return fail("Tabla desconocida: " + tabla);
        List<String> cols = new ArrayList<String>();
        for (String c : columns.split(",")) if (!c.trim().isEmpty()) cols.add(c.trim());
        StringBuilder query = new StringBuilder();
        JsonArray rows = readJsonArray(file);
        for (JsonElement el : rows) {
            JsonObject row = el.getAsJsonObject();
            StringBuilder values = new StringBuilder();
            for (String c : cols) {
                if (values.length() > 0) values.append(", ");
                values.append(sqlLiteral(row.get(c)));
            }
            String stmt = "INSERT INTO " + tabla + " (" + join(cols) + ") VALUES (" + values + ")";
            if (query.length() > 0) query.append("||");
            query.append(URLEncoder.encode(stmt, "UTF-8"));
        }
        return ok(tabla + ": " + rows.size() + " registros", query.toString(), null);
    }

    private Reply uploadFile(List<Part> parts) throws IOException {
        Part file = part(parts, "files[0]");
        if (file == null || file.filename == null) return fail("No se recibió archivo");
        String saved = stamp() + "_" + sanitize(file.filename);
        write(new File(uploadDir, saved), file.data);
        Part desc = part(parts, "description");
        if (desc != null) write(new File(uploadDir, saved + ".json"), desc.data);
        return ok("Archivo recibido: " + file.filename + " (" + file.data.length + " bytes)", null, null);
    }

    // ---------------------------------------------------------------- old API

    private Reply guardaRegistro(Map<String, String> form) throws IOException {
        String idCel = form.get("id_bd_cel");
        if (idCel == null || idCel.trim().isEmpty()) return old(0, "Falta id_bd_cel", null);
        String id = String.valueOf(nextRemoteId.getAndIncrement());
        Map<String, String> row = new LinkedHashMap<String, String>(form);
        row.put("remote_id", id);
        appendLine("guardaRegistro.jsonl", GSON.toJson(row));
        return old(1, "Insertado", id);
    }

    private Reply oldUploadFile(List<Part> parts) throws IOException {
        Part file = part(parts, "uploaded_file");
        if (file == null || file.filename == null) return old(0, "No se recibió archivo", null);
        Part dev = part(parts, "device_id");
        String device = dev == null ? "sin_device" : sanitize(dev.text().trim());
        write(new File(uploadDir, device + "_" + stamp() + "_" + sanitize(file.filename)), file.data);
        return old(1, "Archivo recibido: " + file.filename + " (" + file.data.length + " bytes)", null);
    }

    // ---------------------------------------------------------------- helpers

    /** Lowercase/uppercase hex of AES/CBC/PKCS5Padding ciphertext -> UTF-8 plaintext. */
    static String decrypt(String hex) throws Exception {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) throw new IllegalArgumentException("bad hex");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            bytes[i] = (byte) (hi * 16 + lo);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(AES_IV.getBytes("UTF-8")));
        return new String(c.doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static String sqlLiteral(JsonElement v) {
        if (v == null || v.isJsonNull()) return "NULL";
        if (v.isJsonPrimitive()) {
            JsonPrimitive p = v.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsString();
            if (p.isBoolean()) return p.getAsBoolean() ? "1" : "0";
        }
        return "'" + str(v).replace("'", "''") + "'";
    }

    private static String str(JsonElement v) {
        if (v == null || v.isJsonNull()) return "";
        return v.isJsonPrimitive() ? v.getAsString() : GSON.toJson(v);
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) sb.append(sb.length() > 0 ? ", " : "").append(s);
        return sb.toString();
    }

    private static JsonArray readJsonArray(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return GSON.fromJson(new String(readAll(in), StandardCharsets.UTF_8), JsonArray.class);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private synchronized void appendLine(String name, String line) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(uploadDir, name), true);
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private static String stamp() {
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new java.util.Date());
    }

    private static String sanitize(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        return base.isEmpty() || base.matches("\\.+") ? "archivo" : base;
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    /** Splits a multipart/form-data body on its boundary; works on bytes so file content is kept as sent. */
    private static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<Part>();
        if (contentType == null) return parts;
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!m.find()) return parts;
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int end = indexOf(body, next, start);
            if (end < 0) break;
            int he = indexOf(body, headEnd, start);
            if (he >= 0 && he <= end) {
                String headers = new String(body, start, he - start, StandardCharsets.UTF_8);
                Part p = new Part();
                for (String h : headers.split("\r\n")) {
                    if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                    Matcher nm = NAME.matcher(h);
                    if (nm.find()) p.name = nm.group(1);
                    Matcher fm = FILENAME.matcher(h);
                    if (fm.find()) p.filename = fm.group(1);
                }
                int from = Math.min(he + headEnd.length, end);
                p.data = new byte[end - from];
                System.arraycopy(body, from, p.data, 0, p.data.length);
                parts.add(p);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static Part part(List<Part> parts, String name) {
        for (Part p : parts) if (name.equals(p.name)) return p;
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}

// Stands in for the app's real backend: an in-memory HTTP server (JDK HttpServer + Gson) answering every
// endpoint of com.network.api; this file does HTTP, parsing and file serving, Backend.java the domain.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on 127.0.0.1. Its single handler builds a Req from the query string and from
 * a form or multipart body, passes it to Backend.handle, and wraps the returned message and data,
 * or a thrown Fail, in a JSON envelope of responseCode, responseMessage and responseData. GET
 * requests under uploads/ are answered instead with the stored file bytes, or a 404. Answers
 * registered through answerForTest are checked before any parsing. A Fail with code 404 becomes
 * HTTP 404 with envelope code 201, and any other runtime error gives HTTP 500.
 */
public class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        backend = new Backend(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendServer start(int port) {
        try { return new BackendServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Lines written in place of SMS and e-mails: "SMS to <isd> <number>: ..." and "EMAIL to <address>: ...". */
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

    void log(String line) { log.add(line); System.out.println("[backend] " + line); }

    /** Test hook: the paid booking's stay ends now, so it moves to the history. */
    public void endBookingForTest(int bookingId) { synchronized (backend) { backend.endBooking(bookingId); } }

    /**
     * Test hook: from now on requests to [path] (as in com.network.api, e.g. "app-setting") get [status] with [body]
     * instead of being handled; an empty body sends none (use 204 for a successful empty body), and a null body drops
     * the connection unanswered, as a failed network does.
     */
    public void answerForTest(String path, int status, String body) { answers.put(path, new Object[]{status, body}); }

    public static void main(String[] args) {
        System.out.println("Backend stand-in listening on " + start(8080).url());
    }

    /** A failure answered in the envelope: 201 with a message, 202 refresh (with data), 203 stale session. */
    static class Fail extends RuntimeException {
        final int code; final Object data;
        Fail(int code, String message) { this(code, message, null); }
        Fail(int code, String message, Object data) { super(message); this.code = code; this.data = data; }
    }

    static class Upload {
        final String filename, type; final byte[] data;
        Upload(String filename, String type, byte[] data) { this.filename = filename; this.type = type; this.data = data; }
    }

    /** One request: method, path without leading slash, headers, query + form + multipart text fields, file parts. */
    static class Req {
        String method, path, auth; int id; Backend.User user;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        String header(String k) { return headers.get(k.toLowerCase(Locale.ROOT)); }
        void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
        String s(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        String need(String k, String message) {
            String v = s(k);
            if (Backend.empty(v)) throw Backend.fail(message);
            return v.trim();
        }
        Double d(String k) { String v = s(k); return Backend.empty(v) ? null : number(k, v); }
        static double number(String k, String v) {
            try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { throw Backend.fail("Invalid value for " + k); }
        }
        Integer i(String k) { Double v = d(k); return v == null ? null : v.intValue(); }
        /** Repeated parameters and comma-joined lists both give one list. */
        List<Integer> ints(String k) {
            List<Integer> out = new ArrayList<>();
            for (String v : params.getOrDefault(k, Collections.<String>emptyList()))
                for (String p : v.split(","))
                    if (!p.trim().isEmpty()) out.add((int) number(k, p));
            return out;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Object[] answer = answers.get(r.path);
            if (answer != null) {
                if (answer[1] == null) ex.close();
                else send(ex, (Integer) answer[0], "application/json", ((String) answer[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            r.auth = r.header("Authorization");
            parseUrlEncoded(r, ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = r.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseUrlEncoded(r, new String(body, StandardCharsets.UTF_8));
            else if (type != null && type.startsWith("multipart/form-data")) parseMultipart(r, type, body);
            if (r.method.equals("GET") && r.path.startsWith("uploads/")) {
                Upload u = backend.file(r.path);
                if (u == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, u.type, u.data);
                return;
            }
            int code = 200; String message; Object data = null; int status = 200;
            try {
                Object[] reply = backend.handle(r);
                message = (String) reply[0]; data = reply[1];
            } catch (Fail f) {
                code = f.code; message = f.getMessage(); data = f.data;
                if (code == 404) { status = 404; code = 201; }
            }
            Object env = Backend.map("responseCode", code, "responseMessage", message, "responseData", data);
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", ("{\"responseCode\":500,\"responseMessage\":\"Server error: " + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static void parseUrlEncoded(Req r, String s) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            r.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\""),
            TYPE = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$");

    private static void parseMultipart(Req r, String contentType, byte[] body) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start), headEnd = indexOf(body, gap, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head), file = FILE.matcher(head), type = TYPE.matcher(head);
            String partType = type.find() ? type.group(1) : null;
            if (name.find()) {
                if (file.find()) r.files.put(name.group(1), new Upload(file.group(1), partType == null ? "application/octet-stream" : partType, content));
                else r.add(name.group(1), textPart(new String(content, StandardCharsets.UTF_8), partType));
            }
            pos = next;
        }
    }

    /** A Gson-converted @Part String arrives as a JSON string ("\"John\""); take its value. */
    private static String textPart(String v, String type) {
        if (type == null || !type.contains("json")) return v;
        try {
            JsonElement e = GSON.fromJson(v, JsonElement.class);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : v;
        } catch (RuntimeException e) { return v; }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A file shipped next to this class: from the class path, else from -Dbackend.dir or stubs/backend/backend under the working directory. */
    static byte[] resource(String name) {
        try {
            InputStream in = BackendServer.class.getResourceAsStream(name);
            if (in == null) {
                File f = new File(System.getProperty("backend.dir", "stubs/backend/backend"), name);
                if (!f.isFile()) return null;
                in = new FileInputStream(f);
            }
            return readAll(in);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}

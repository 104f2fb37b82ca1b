/*
 * Stand-in for the vendor's app server, for runs and tests on this machine only: one small HTTPS
 * server on 127.0.0.1 (an ephemeral port) with a certificate made when it starts, its state in
 * memory. It answers the paths and JSON shapes that the app's own code sends and parses; any
 * other path is a 404. The app reaches it only through its own host setting
 * (AppServiceManager.setHost(server.host())), and the JVM that runs the app trusts its
 * certificate through trustInThisJvm().
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class CloudServer {

    /** One request as the handlers see it. */
    public static final class Request {
        /** The caller's user id (the "userid" header). */
        public final String userId;
        public final Headers headers;
        /** The raw body; an AES body is already decrypted with the key of its timestamp header. */
        public final byte[] data;

        Request(String userId, Headers headers, byte[] data) {
            this.userId = userId;
            this.headers = headers;
            this.data = data;
        }

        /** The body as JSON (an empty body is an empty object). */
        public JSONObject json() {
            String text = new String(data, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        }
    }

    /** Answers one path. */
    public interface Handler {
        JSONObject handle(Request request);
    }

    private static final class Family {
        final String id;
        final String adminId;
        String name;
        int version = 1;

        Family(String id, String adminId, String name) {
            this.id = id;
            this.adminId = adminId;
            this.name = name;
        }
    }

    private final HttpsServer mServer;
    private final HandshakeCertificates mClientCertificates;
    private final Map<String, Handler> mHandlers = new LinkedHashMap<>();
    private final Map<String, Family> mFamilies = new LinkedHashMap<>();
    /** The AES key handed out with each timestamp (seconds), to read the bodies signed with it. */
    private final Map<String, byte[]> mTimestampKeys = new LinkedHashMap<>();

    private CloudServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        mClientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build();
        mServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
        mServer.createContext("/", this::serve);
        handle("/appfront/v1/family/timestamp", this::timestamp);
        registerFamilyPaths();
        HomePaths.register(this);
        mServer.start();
    }

    public static CloudServer start() throws IOException {
        return new CloudServer();
    }

    /** The host setting that points the app here, e.g. "127.0.0.1:43121". */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Makes HTTPS connections made in this JVM trust this server's certificate. */
    public void trustInThisJvm() {
        SSLContext context = mClientCertificates.sslContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Answers a path with a handler; handlers run one at a time. */
    public synchronized void handle(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Handler handler = mHandlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                reply(exchange, 404, "{\"error\":404,\"status\":404,\"msg\":\"not found\"}");
                return;
            }
            Headers headers = exchange.getRequestHeaders();
            byte[] data = readAll(exchange.getRequestBody());
            String type = headers.getFirst("Content-Type");
            JSONObject answer;
            synchronized (this) {
                if (type != null && type.startsWith("application/octet-stream")) {
                    data = decrypt(headers.getFirst("timestamp"), data);
                }
                answer = handler.handle(new Request(headers.getFirst("userid"), headers, data));
            }
            reply(exchange, 200, answer.toJSONString());
        } catch (RuntimeException e) {
            reply(exchange, 200, error(-1, "bad request: " + e.getMessage()).toJSONString());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The current time in seconds and a fresh AES key for the bodies signed with it. */
    private JSONObject timestamp(Request request) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] key = mTimestampKeys.get(timestamp);
        if (key == null) {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            mTimestampKeys.put(timestamp, key);
        }
        JSONObject answer = ok();
        answer.put("timestamp", timestamp);
        answer.put("key", hex(key));
        return answer;
    }

    /** AES-128/CBC with a zero IV, as the app encrypts; the zero fill at the end is dropped. */
    private byte[] decrypt(String timestamp, byte[] data) {
        byte[] key = timestamp == null ? null : mTimestampKeys.get(timestamp);
        if (key == null) {
            throw new IllegalArgumentException("no key for timestamp " + timestamp);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = cipher.doFinal(data);
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return Arrays.copyOf(plain, end);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("the body does not decrypt", e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    public static JSONObject ok() {
        JSONObject answer = new JSONObject();
        answer.put("error", 0);
        answer.put("status", 0);
        answer.put("msg", "ok");
        return answer;
    }

    public static JSONObject error(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("error", code);
        answer.put("status", code);
        answer.put("msg", msg);
        return answer;
    }

    // ---- families (BLFamilyManager) ----

    private void registerFamilyPaths() {
        handle("/appfront/v1/family/version/query", request -> {
            String userId = request.userId;
            JSONArray list = new JSONArray();
            for (Family family : familiesOf(userId)) {
                JSONObject item = new JSONObject();
                item.put("familyid", family.id);
                item.put("version", String.valueOf(family.version));
                list.add(item);
            }
            JSONObject answer = ok();
            answer.put("familyinfo", list);
            return answer;
        });
        handle("/appfront/v1/family/allinfo/query", request -> {
            String userId = request.userId;
            JSONObject body = request.json();
            JSONArray all = new JSONArray();
            JSONArray asked = body.getJSONArray("familyinfo");
            for (int i = 0; asked != null && i < asked.size(); i++) {
                JSONObject item = asked.getJSONObject(i);
                Family family = mFamilies.get(item.getString("familyid"));
                JSONObject data = new JSONObject();
                if (family == null || !family.adminId.equals(userId)) {
                    JSONObject gone = new JSONObject();
                    gone.put("familyId", item.getString("familyid"));
                    data.put("familystate", 2);
                    data.put("familyinfo", gone);
                } else if (String.valueOf(family.version).equals(item.getString("version"))) {
                    data.put("familystate", 0);
                    data.put("familyinfo", familyJson(family));
                } else {
                    data.put("familystate", 1);
                    data.put("familyinfo", familyJson(family));
                    data.put("roominfo", new JSONArray());
                    data.put("moduleinfo", new JSONArray());
                    data.put("moduledev", new JSONArray());
                    data.put("deviceinfo", new JSONArray());
                }
                all.add(data);
            }
            JSONObject answer = ok();
            answer.put("allinfo", all);
            return answer;
        });
        handle("/appfront/v1/family/add", request -> {
            String userId = request.userId;
            JSONObject body = request.json();
            String name = body.getString("name");
            if (userId == null || name == null || name.trim().isEmpty()) {
                return error(-1, "a family needs a user and a name");
            }
            Family family = new Family(UUID.randomUUID().toString().replace("-", ""), userId, name);
            mFamilies.put(family.id, family);
            JSONObject answer = ok();
            answer.put("familyid", family.id);
            return answer;
        });
    }

    private List<Family> familiesOf(String userId) {
        List<Family> list = new ArrayList<>();
        for (Family family : mFamilies.values()) {
            if (family.adminId.equals(userId)) {
                list.add(family);
            }
        }
        return list;
    }

    private static JSONObject familyJson(Family family) {
        JSONObject info = new JSONObject();
        info.put("familyId", family.id);
        info.put("name", family.name);
        info.put("version", String.valueOf(family.version));
        info.put("adminId", family.adminId);
        return info;
    }
}

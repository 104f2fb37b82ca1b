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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
        /** The query of the address (e.g. "action=add&dataver=v1"), or null. */
        public final String query;
        /** The raw body; an AES body is already decrypted with the key of its timestamp header. */
        public final byte[] data;

        Request(String userId, Headers headers, String query, byte[] data) {
            this.userId = userId;
            this.headers = headers;
            this.query = query;
            this.data = data;
        }

        /** One parameter of the URI's query, or null. */
        public String param(String name) {
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith(name + "=")) {
                        return pair.substring(name.length() + 1);
                    }
                }
            }
            return null;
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

    private static HeldCertificate sCertificate;
    private static File sTrustStore;

    private final HttpsServer mServer;
    private final HandshakeCertificates mClientCertificates;
    private final Map<String, Handler> mHandlers = new LinkedHashMap<>();
    /** Files served as they are, by path (e.g. a firmware the app downloads). */
    private final Map<String, byte[]> mFiles = new LinkedHashMap<>();
    /** The AES key handed out with each timestamp (seconds), to read the bodies signed with it. */
    private final Map<String, byte[]> mTimestampKeys = new LinkedHashMap<>();

    private CloudServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HeldCertificate certificate = certificate();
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
        FamilyPaths.register(this);
        RelayPaths.register(this);
        NetworkPaths.register(this);
        AboutPaths.register(this);
        FamilySetPaths.register(this);
        AccountPaths.register(this);
        HomePaths.register(this);
        LockPaths.register(this);
        CameraPaths.register(this);
        DevicePaths.register(this);
        ProductPaths.register(this);
        IrCodePaths.register(this);
        ModulePaths.register(this);
        LinkagePaths.register(this);
        ScenePaths.register(this);
        mServer.start();
    }

    /**
     * One certificate for every server of this JVM, made at the first start: the JDK caches its
     * default SSL socket factory, so clients made later still trust a later server.
     */
    private static synchronized HeldCertificate certificate() {
        if (sCertificate == null) {
            sCertificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("127.0.0.1")
                    .addSubjectAlternativeName("localhost")
                    .build();
        }
        return sCertificate;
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
        trustStoreFile();
    }

    /**
     * OkHttp builds its trust from the JVM's trust store, not the default SSLContext: a trust
     * store file holding this certificate becomes javax.net.ssl.trustStore.
     */
    private static synchronized void trustStoreFile() {
        if (sTrustStore != null) {
            return;
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("cloud", certificate().certificate());
            File file = File.createTempFile("cloud-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "cloud".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "cloud");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            sTrustStore = file;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        mServer.stop(0);
        if (relay != null) {
            relay.stop();
        }
    }

    /** The families' state (FamilyPaths) and the socket relay (RelayPaths), set when they register. */
    FamilyPaths families;
    RelayPaths relay;

    /** Answers a path with a handler; handlers run one at a time. */
    public synchronized void handle(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    /** Serves the bytes at the path as a file (text/html for a ".html" path, else application/octet-stream). */
    public synchronized void putFile(String path, byte[] content) {
        mFiles.put(path, content);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] file;
            synchronized (this) {
                file = mFiles.get(exchange.getRequestURI().getPath());
            }
            if (file != null) {
                exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html")
                        ? "text/html;charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            }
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
                answer = handler.handle(new Request(headers.getFirst("userid"), headers, exchange.getRequestURI().getRawQuery(), data));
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

    /** Whether this server handed out the timestamp (seconds). */
    boolean issued(String timestamp) {
        return timestamp != null && mTimestampKeys.containsKey(timestamp);
    }

    /** AES-128/CBC with a zero IV, as the app encrypts; the zero fill at the end is dropped. */
    byte[] decrypt(String timestamp, byte[] data) {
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
}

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class CloudServer {

    /** One request as the handlers see it: the caller's user id (header) and the JSON body. */
    interface Handler {
        JSONObject handle(String userId, JSONObject body);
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
        registerFamilyPaths();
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

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Handler handler = mHandlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                reply(exchange, 404, "{\"error\":404,\"status\":404,\"msg\":\"not found\"}");
                return;
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            JSONObject answer;
            synchronized (this) {
                answer = handler.handle(exchange.getRequestHeaders().getFirst("userid"), body);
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

    private static JSONObject ok() {
        JSONObject answer = new JSONObject();
        answer.put("error", 0);
        answer.put("status", 0);
        answer.put("msg", "ok");
        return answer;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("error", code);
        answer.put("status", code);
        answer.put("msg", msg);
        return answer;
    }

    // ---- families (BLFamilyManager) ----

    private void registerFamilyPaths() {
        mHandlers.put("/appfront/v1/family/version/query", (userId, body) -> {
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
        mHandlers.put("/appfront/v1/family/allinfo/query", (userId, body) -> {
            JSONArray all = new JSONArray();
            JSONArray asked = body.getJSONArray("familyinfo");
            for (int i = 0; asked != null && i < asked.size(); i++) {
                JSONObject request = asked.getJSONObject(i);
                Family family = mFamilies.get(request.getString("familyid"));
                JSONObject data = new JSONObject();
                if (family == null || !family.adminId.equals(userId)) {
                    JSONObject gone = new JSONObject();
                    gone.put("familyId", request.getString("familyid"));
                    data.put("familystate", 2);
                    data.put("familyinfo", gone);
                } else if (String.valueOf(family.version).equals(request.getString("version"))) {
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
        mHandlers.put("/appfront/v1/family/add", (userId, body) -> {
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

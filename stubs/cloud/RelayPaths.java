/*
 * Part of the app server stand-in (CloudServer): the app's push channel. "/appsync/apprelay/geturl"
 * names a plain WebSocket server (Java-WebSocket's) on 127.0.0.1, "/appsync/group/dev/query" lists
 * the endpoints (devices) of the caller's family. On the socket, "init", "ping", "sub", "unsub" and
 * "subreset" are answered with the messageid they came with ("subreset" with each device's status
 * now); while a device is subscribed, a change of its values on the simulated device
 * (cn.com.broadlink.sdk.BLLet.Controller) is pushed as a "devpush" message, its status JSON in
 * Base64.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

final class RelayPaths {

    private final CloudServer mCloud;
    /*
     * One socket server per JVM (like the certificate): the app asks for the socket URL once per
     * run and keeps it, so every CloudServer names the same socket. Its answers rest only on the
     * simulated devices.
     */
    private static Socket sSocket;
    /** Per open socket: the subscribed endpoint ids and the status last sent for each. */
    private static final Map<WebSocket, Map<String, String>> mSubscriptions = new ConcurrentHashMap<>();

    private RelayPaths(CloudServer cloud) {
        mCloud = cloud;
        startSocket();
    }

    private static synchronized void startSocket() {
        if (sSocket != null) {
            return;
        }
        sSocket = new Socket();
        CountDownLatch started = new CountDownLatch(1);
        sSocket.started = started;
        sSocket.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cloud-relay-watch");
            t.setDaemon(true);
            return t;
        });
        watcher.scheduleWithFixedDelay(RelayPaths::pushChanges, 200, 200, TimeUnit.MILLISECONDS);
    }

    static void register(CloudServer server) {
        RelayPaths relay = new RelayPaths(server);
        server.relay = relay;
        server.handle("/appsync/apprelay/geturl", relay::socketUrl);
        server.handle("/appsync/group/dev/query", relay::endpoints);
    }

    /** The socket stays for the JVM (see sSocket). */
    void stop() {
    }

    private JSONObject socketUrl(CloudServer.Request request) {
        JSONObject data = new JSONObject();
        JSONArray urls = new JSONArray();
        urls.add("ws://127.0.0.1:" + sSocket.getPort() + "/appsync/apprelay/relay");
        data.put("url", urls);
        JSONObject answer = CloudServer.ok();
        answer.put("data", data);
        return answer;
    }

    private JSONObject endpoints(CloudServer.Request request) {
        FamilyPaths.Family family = mCloud.families.familyOf(request.userId, request.headers.getFirst("familyid"));
        if (family == null) {
            return CloudServer.error(-1, "no such family");
        }
        JSONArray list = new JSONArray();
        synchronized (mCloud.families) {
            for (int i = 0; i < family.devices.size(); i++) {
                JSONObject device = family.devices.getJSONObject(i);
                JSONObject endpoint = new JSONObject();
                endpoint.put("endpointId", device.getString("did"));
                endpoint.put("gatewayId", device.getString("pdid"));
                endpoint.put("productId", device.getString("pid"));
                endpoint.put("mac", device.getString("mac"));
                endpoint.put("friendlyName", device.getString("name"));
                list.add(endpoint);
            }
        }
        JSONObject data = new JSONObject();
        data.put("endpoints", list);
        JSONObject answer = CloudServer.ok();
        answer.put("data", data);
        return answer;
    }

    /** The values the simulated device holds now, one value per parameter; null when it is offline. */
    private static JSONObject status(String did) {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        BLStdControlResult result = BLLet.Controller.dnaControl(did, null, get);
        if (result == null || !result.succeed() || result.getData() == null) {
            return null;
        }
        JSONObject status = new JSONObject(new LinkedHashMap<>());
        BLStdData data = result.getData();
        for (int i = 0; i < data.getParams().size(); i++) {
            if (!data.getVals().get(i).isEmpty()) {
                status.put(data.getParams().get(i), data.getVals().get(i).get(0).getVal());
            }
        }
        return status;
    }

    private static void pushChanges() {
        for (Map.Entry<WebSocket, Map<String, String>> entry : mSubscriptions.entrySet()) {
            for (Map.Entry<String, String> sub : entry.getValue().entrySet()) {
                JSONObject status = status(sub.getKey());
                String text = status == null ? "" : status.toJSONString();
                if (status != null && !text.equals(sub.getValue())) {
                    sub.setValue(text);
                    JSONObject data = new JSONObject();
                    data.put("endpointId", sub.getKey());
                    data.put("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
                    JSONObject push = new JSONObject();
                    push.put("messageid", String.valueOf(System.currentTimeMillis()));
                    push.put("msgtype", "push");
                    push.put("topic", "devpush");
                    push.put("data", data);
                    send(entry.getKey(), push);
                } else if (status == null) {
                    sub.setValue("");
                }
            }
        }
    }

    private static void send(WebSocket socket, JSONObject message) {
        if (socket.isOpen()) {
            socket.send(message.toJSONString());
        }
    }

    private static void answer(WebSocket socket, String text) {
        JSONObject message = JSON.parseObject(text);
        String type = message.getString("msgtype");
        JSONObject reply = new JSONObject();
        reply.put("messageid", message.getString("messageid"));
        reply.put("msgtype", type + "k");
        reply.put("topic", message.getString("topic"));
        reply.put("status", 0);
        JSONObject data = message.getJSONObject("data");
        JSONArray devices = data == null ? null : data.getJSONArray("devList");
        Map<String, String> subs = mSubscriptions.get(socket);
        if ("init".equals(type)) {
            JSONObject scope = message.getJSONObject("scope");
            if (scope == null || scope.getString("userid") == null) {
                reply.put("status", -1);
            }
        } else if (subs != null && devices != null && "devpush".equals(message.getString("topic"))) {
            if ("subreset".equals(type)) {
                subs.clear();
            }
            JSONArray states = new JSONArray();
            for (int i = 0; i < devices.size(); i++) {
                String did = devices.getJSONObject(i).getString("endpointId");
                if (did == null) {
                    continue;
                }
                if ("unsub".equals(type)) {
                    subs.remove(did);
                    continue;
                }
                JSONObject status = status(did);
                subs.put(did, status == null ? "" : status.toJSONString());
                JSONObject state = new JSONObject();
                state.put("endpointId", did);
                state.put("pid", devices.getJSONObject(i).getString("pid"));
                state.put("data", status);
                states.add(state);
            }
            JSONObject replyData = new JSONObject();
            replyData.put("devList", states);
            reply.put("data", replyData);
        }
        send(socket, reply);
    }

    private static final class Socket extends WebSocketServer {
        CountDownLatch started;

        Socket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            mSubscriptions.put(conn, new ConcurrentHashMap<String, String>());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            mSubscriptions.remove(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                answer(conn, message);
            } catch (RuntimeException e) {
                conn.close(1002, "bad message");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
        }
    }
}

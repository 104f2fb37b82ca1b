/* Stand-in for the vendor SDK's BLLet (not served by any registry), for this JVM build: init keeps
 * the licence, company id and settings it is given (the licence id is the MD5 of the licence).
 * Controller is a plain simulated device set in memory: addDevice brings a device into being from
 * the app's input and puts it under control (so does a pairing), the probe reports existing devices to the scan
 * listener, a "set" stores the values sent and a "get" returns what is stored. A device never
 * added, or removed from control, is offline (state 3, status -3). deviceConfig is the Wi-Fi
 * configuration: the device of the product given joins the network named when that is the network
 * the phone is on, and is then on the network (the probe reports it, local); otherwise no device
 * answers and the call returns the timeout status (the wait itself is not simulated); joinNetwork
 * puts a wired device of a product on the network as a plugged-in cable would. A device added
 * puts its product's page (a plain Cordova panel) and control script into the SDK's folders when
 * they are not there; downloadScript and downloadUI write a product's script, profile, page and
 * strings.js from the product cloud's data (stubs/products). */
package cn.com.broadlink.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.networkapi.NetworkCallback;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.param.controller.BLQueryIRCodeParams;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.broadlink.sdk.result.controller.BLIRCodeDataResult;
import cn.com.broadlink.sdk.result.controller.BLIRCodeInfoResult;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;
import cn.com.broadlink.sdk.result.controller.BLUpdateDeviceResult;
import products.Products;

public class BLLet {

    private static Context sContext;
    private static String sLicense;
    private static String sLicenseId;
    private static String sCompanyid;
    private static final BLConfigParam sConfig = new BLConfigParam();

    public static synchronized void init(Context context, String license, String companyid, BLConfigParam param) {
        sContext = context;
        sLicense = license;
        sLicenseId = BLCommonTools.md5(license == null ? "" : license);
        sCompanyid = companyid;
        sConfig.clear();
        if (param != null) {
            sConfig.putAll(param);
        }
    }

    public static synchronized String getLicense() {
        return sLicense;
    }

    public static synchronized String getLicenseId() {
        return sLicenseId;
    }

    public static synchronized String getCompanyid() {
        return sCompanyid;
    }

    public static String getSDKVersion() {
        return "jvm-stand-in";
    }

    public static synchronized void finish() {
        sContext = null;
    }

    public static class Controller {

        private static final int STATE_LOCAL = 1, STATE_REMOTE = 2, STATE_OFFLINE = 3;
        private static final int ERR_OFFLINE = -3, ERR_PARAM = -1, ERR_CONFIG_TIMEOUT = -4000;

        /** One simulated device: what the app told about it, whether it is under control, its values. */
        private static class Device {
            BLDNADevice info;
            boolean controlled;
            boolean onNetwork;
            String firmware = "1";
            final Map<String, ArrayList<BLStdData.Value>> values = new LinkedHashMap<>();
        }

        private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
        private static final SecureRandom RANDOM = new SecureRandom();
        private static int sNextTerminalId = 1;
        private static BLDeviceScanListener sScanListener;
        private static NetworkCallback sNetworkCallback;
        private static ScheduledExecutorService sProbe;
        private static String sFamilyId, sUserid, sSession;

        private static final BLAccountLoginListener LOGIN_LISTENER = new BLAccountLoginListener() {
            @Override
            public void onLogin(String userid, String loginsession) {
                synchronized (Controller.class) {
                    sUserid = userid;
                    sSession = loginsession;
                }
            }
        };

        public static BLAccountLoginListener getLoginListener() {
            return LOGIN_LISTENER;
        }

        public static synchronized void setCurrentFamilyId(String familyId) {
            sFamilyId = familyId;
        }

        public static synchronized void setOnDeviceScanListener(BLDeviceScanListener listener) {
            sScanListener = listener;
        }

        public static synchronized void setOnNetworkCallback(NetworkCallback callback) {
            sNetworkCallback = callback;
        }

        /** Reports every top-level device that exists to the scan listener, every intervalMs. */
        public static synchronized void startProbe(int intervalMs) {
            if (sProbe != null) {
                sProbe.shutdownNow();
            }
            sProbe = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "BLLet-probe");
                t.setDaemon(true);
                return t;
            });
            sProbe.scheduleAtFixedRate(Controller::probeOnce, 0, intervalMs > 0 ? intervalMs : 3000, TimeUnit.MILLISECONDS);
        }

        private static void probeOnce() {
            BLDeviceScanListener listener;
            List<BLDNADevice> found = new ArrayList<>();
            synchronized (Controller.class) {
                listener = sScanListener;
                for (Device d : DEVICES.values()) {
                    if (isEmpty(d.info.getpDid())) {
                        found.add(snapshot(d));
                    }
                }
            }
            if (listener != null) {
                for (BLDNADevice device : found) {
                    listener.onDeviceUpdate(device, true);
                }
            }
        }

        /** Stops the probe; the controller forgets which devices it was given (they still exist). */
        public static synchronized void finish() {
            if (sProbe != null) {
                sProbe.shutdownNow();
                sProbe = null;
            }
            for (Device d : DEVICES.values()) {
                d.controlled = false;
            }
        }

        public static String queryUIPath() {
            Context context;
            synchronized (BLLet.class) {
                context = sContext;
            }
            File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
            File dir = new File(base, "sdk" + File.separator + "ui");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }

        /** The device as the vendor's device cloud knows it once added (the app server reads it), or null. */
        public static synchronized BLDNADevice known(String did) {
            Device d = DEVICES.get(did);
            return d == null ? null : d.info.copy();
        }

        public static synchronized void addDevice(BLDNADevice device) {
            if (device == null || isEmpty(device.getDid())) {
                return;
            }
            Device d = DEVICES.get(device.getDid());
            if (d == null) {
                d = new Device();
                DEVICES.put(device.getDid(), d);
                d.info = device.copy();
                d.info.setNewconfig(isEmpty(device.getKey()));
            } else {
                boolean newconfig = d.info.isNewconfig();
                d.info = device.copy();
                d.info.setNewconfig(newconfig);
            }
            d.controlled = true;
            writeProductResources(device.getPid());
        }

        /**
         * A product's resources as the SDK keeps them once it knows a device of it: in the UI folder
         * the page {@code <pid>/index.html}, a plain panel that loads Cordova (../cordova.js, put there
         * by the app) and asks the app's bridge for the device; next to the UI folder the control script
         * {@code script/<pid>.script} (the simulated device needs none: it names the product only).
         * Files already there are kept.
         */
        private static void writeProductResources(String pid) {
            if (isEmpty(pid)) {
                return;
            }
            write(pageFile(pid), page(pid), false);
            write(scriptFile(pid), "-- control script of product " + pid + "\n", false);
        }

        private static File pageFile(String pid) {
            return new File(new File(queryUIPath(), pid), "index.html");
        }

        private static File scriptFile(String pid) {
            return new File(new File(new File(queryUIPath()).getParentFile(), "script"), pid + ".script");
        }

        private static String page(String title) {
            return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n"
                    + "<script src=\"../cordova.js\"></script>\n<script>\n"
                    + "document.addEventListener('deviceready', function () {\n"
                    + "  cordova.exec(function (info) { document.getElementById('device').textContent = info; },\n"
                    + "      null, 'BLNativeBridge', 'deviceinfo', []);\n"
                    + "}, false);\n</script></head>\n<body><p id=\"device\"></p></body></html>\n";
        }

        /**
         * Downloads a product's control script and its profile ({@code script/<pid>.profile}) from the
         * product cloud's data (stubs/products); a product it does not know fails.
         */
        public static BLBaseResult downloadScript(String pid) {
            JSONObject product = pid == null ? null : Products.find(pid);
            if (product == null) {
                return fail(new BLBaseResult(), ERR_PARAM, "no product " + pid);
            }
            write(scriptFile(pid), "-- control script of " + product.getString("model") + "\n", true);
            write(new File(scriptFile(pid).getParentFile(), pid + ".profile"), product.getJSONObject("profile").toJSONString(), true);
            return ok(new BLBaseResult());
        }

        /**
         * Downloads a product's page folder from the product cloud's data: the page and the texts of
         * its interfaces ({@code <pid>/strings.js}, "var strings = {...};"); a product it does not know fails.
         */
        public static BLBaseResult downloadUI(String pid) {
            JSONObject product = pid == null ? null : Products.find(pid);
            if (product == null) {
                return fail(new BLBaseResult(), ERR_PARAM, "no product " + pid);
            }
            JSONObject strings = new JSONObject();
            strings.put("dev_name", product.getString("name"));
            strings.put("intfs", product.getJSONObject("strings"));
            write(pageFile(pid), page(product.getString("name")), true);
            write(new File(pageFile(pid).getParentFile(), "strings.js"), "var strings = " + strings.toJSONString() + ";\n", true);
            return ok(new BLBaseResult());
        }

        private static void write(File file, String text, boolean replace) {
            if (file.exists() && !replace) {
                return;
            }
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        /** Wi-Fi configuration (see the top of this file). */
        public static BLDeviceConfigResult deviceConfig(BLDeviceConfigParam param) {
            BLDeviceConfigResult result = new BLDeviceConfigResult();
            String phoneSsid = phoneSsid();
            if (param == null || isEmpty(param.getSsid()) || isEmpty(param.getPid()) || !param.getSsid().equals(phoneSsid)) {
                return fail(result, ERR_CONFIG_TIMEOUT, "no device answered");
            }
            BLDNADevice device = joinNetwork(param.getPid());
            result.setDid(device.getDid());
            result.setMac(device.getMac());
            result.setPid(device.getPid());
            result.setMsg("ok");
            return result;
        }

        /**
         * A new device of the product joins the phone's network (a configured Wi-Fi device, or a wired
         * one whose cable a run or test plugs in); the probe reports it from then on. Gives a copy.
         */
        public static synchronized BLDNADevice joinNetwork(String pid) {
            byte[] mac = new byte[6];
            RANDOM.nextBytes(mac);
            String macHex = hex(mac);
            Device d = new Device();
            d.info = new BLDNADevice();
            d.info.setDid("00000000000000000000" + macHex);
            d.info.setMac(macHex.replaceAll("(..)(?!$)", "$1:"));
            d.info.setPid(pid);
            d.info.setType(pidType(pid));
            d.info.setName("");
            d.info.setNewconfig(true);
            d.onNetwork = true;
            DEVICES.put(d.info.getDid(), d);
            return d.info.copy();
        }

        /** The SSID of the network the phone is on, without its quotes; null when it is on none. */
        private static String phoneSsid() {
            Context context;
            synchronized (BLLet.class) {
                context = sContext;
            }
            WifiManager wifi = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
        }

        /** The device type a product id carries: its last four bytes, little-endian. */
        private static int pidType(String pid) {
            try {
                String t = pid.substring(pid.length() - 8);
                return Integer.parseInt(t.substring(2, 4) + t.substring(0, 2), 16);
            } catch (RuntimeException e) {
                return 0;
            }
        }

        public static synchronized void removeDevice(String did) {
            Device d = did == null ? null : DEVICES.get(did);
            if (d != null) {
                d.controlled = false;
            }
        }

        public static synchronized void removeAllDevice() {
            for (Device d : DEVICES.values()) {
                d.controlled = false;
            }
        }

        public static synchronized int queryDeviceState(String did) {
            Device d = did == null ? null : DEVICES.get(did);
            return d != null && d.controlled ? STATE_LOCAL : STATE_OFFLINE;
        }

        public static synchronized int queryDeviceRemoteState(String did) {
            Device d = did == null ? null : DEVICES.get(did);
            return d != null && d.controlled ? STATE_REMOTE : STATE_OFFLINE;
        }

        public static synchronized BLPairResult pair(BLDNADevice device) {
            BLPairResult result = new BLPairResult();
            Device d = device == null ? null : DEVICES.get(device.getDid());
            if (d == null) {
                return offline(result);
            }
            if (isEmpty(d.info.getKey())) {
                byte[] key = new byte[16];
                RANDOM.nextBytes(key);
                d.info.setKey(hex(key));
                d.info.setId(sNextTerminalId++);
            }
            d.info.setNewconfig(false);
            // the app holds the device's key now: it controls it locally (the configuration's peak hours)
            d.controlled = true;
            result.setId(d.info.getId());
            result.setKey(d.info.getKey());
            result.setMsg("ok");
            return result;
        }

        public static synchronized BLUpdateDeviceResult updateDeviceInfo(String did, String name, boolean lock) {
            BLUpdateDeviceResult result = new BLUpdateDeviceResult();
            Device d = controlled(did);
            if (d == null) {
                return offline(result);
            }
            d.info.setName(name);
            d.info.setLock(lock);
            result.setDid(did);
            result.setName(name);
            result.setLock(lock);
            result.setMsg("ok");
            return result;
        }

        /** The clock of a device under control: a simulated device runs on this machine's clock. */
        public static synchronized BLDeviceTimeResult queryDeviceTime(String did) {
            BLDeviceTimeResult result = new BLDeviceTimeResult();
            if (controlled(did) == null) {
                return offline(result);
            }
            result.setTime(System.currentTimeMillis());
            result.setMsg("ok");
            return result;
        }

        public static synchronized BLFirmwareVersionResult queryFirmwareVersion(String did) {
            BLFirmwareVersionResult result = new BLFirmwareVersionResult();
            Device d = controlled(did);
            if (d == null) {
                return offline(result);
            }
            result.setVersion(d.firmware);
            result.setMsg("ok");
            return result;
        }

        public static synchronized BLFirmwareVersionResult devSubDevVersion(String did, String subDid, BLConfigParam config) {
            BLFirmwareVersionResult result = new BLFirmwareVersionResult();
            Device sub = subDevice(did, subDid);
            if (sub == null) {
                return offline(result);
            }
            result.setVersion(sub.firmware);
            result.setMsg("ok");
            return result;
        }

        /**
         * Upgrades a device (subDid null) or a gateway's sub-device from the firmware file at url:
         * the simulated device then runs the version the file is named by (its name without the
         * extension, e.g. ".../52.bin" is version "52"). Nothing is downloaded.
         */
        public static synchronized BLBaseResult updateFirmware(String did, String subDid, String url, BLConfigParam config) {
            BLBaseResult result = new BLBaseResult();
            Device d = target(did, subDid);
            if (d == null) {
                return offline(result);
            }
            String name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            String version = dot > 0 ? name.substring(0, dot) : "";
            if (version.isEmpty()) {
                return fail(result, ERR_PARAM, "no firmware at " + url);
            }
            d.firmware = version;
            result.setMsg("ok");
            return result;
        }

        /** The sub-devices whose parent is the given gateway, ordered by did, from index on. */
        public static synchronized BLSubDevListResult devSubDevListQuery(String did, int index, int count) {
            BLSubDevListResult result = new BLSubDevListResult();
            if (controlled(did) == null) {
                return offline(result);
            }
            TreeMap<String, Device> subs = new TreeMap<>();
            for (Device d : DEVICES.values()) {
                if (did.equals(d.info.getpDid())) {
                    subs.put(d.info.getDid(), d);
                }
            }
            List<Device> all = new ArrayList<>(subs.values());
            BLSubDevListResult.SubDevList page = new BLSubDevListResult.SubDevList();
            page.setTotal(all.size());
            page.setIndex(index);
            for (int i = Math.max(0, index); i < all.size() && i < index + count; i++) {
                page.getList().add(snapshot(all.get(i)));
            }
            result.setData(page);
            result.setMsg("ok");
            return result;
        }

        /** act "set" stores each param's values, act "get" returns the stored ones (all if none named). */
        public static synchronized BLStdControlResult dnaControl(String did, String subDid, BLStdControlParam param) {
            BLStdControlResult result = new BLStdControlResult();
            Device d = target(did, subDid);
            if (d == null) {
                return offline(result);
            }
            if (param == null) {
                return fail(result, ERR_PARAM, "no control param");
            }
            BLStdData data = new BLStdData();
            if ("set".equals(param.getAct())) {
                if (param.getParams().size() != param.getVals().size()) {
                    return fail(result, ERR_PARAM, "params and vals differ in length");
                }
                for (int i = 0; i < param.getParams().size(); i++) {
                    d.values.put(param.getParams().get(i), copyValues(param.getVals().get(i)));
                }
                for (String name : param.getParams()) {
                    data.getParams().add(name);
                    data.getVals().add(copyValues(d.values.get(name)));
                }
            } else if ("get".equals(param.getAct())) {
                List<String> names = param.getParams().isEmpty() ? new ArrayList<>(d.values.keySet()) : param.getParams();
                for (String name : names) {
                    if (d.values.containsKey(name)) {
                        data.getParams().add(name);
                        data.getVals().add(copyValues(d.values.get(name)));
                    }
                }
            } else {
                return fail(result, ERR_PARAM, "unsupported act: " + param.getAct());
            }
            result.setData(data);
            result.setMsg("ok");
            return result;
        }

        /**
         * The control call in the SDK's string form: command "dev_ctrl" is the standard control above
         * with its parameter as JSON; the answer is the result as JSON. No other command is simulated.
         */
        public static String dnaControl(String did, String subDid, String dataStr, String command, BLConfigParam config) {
            BLStdControlResult result;
            if (!"dev_ctrl".equals(command)) {
                result = fail(new BLStdControlResult(), ERR_PARAM, "unsupported command: " + command);
            } else {
                BLStdControlParam param;
                try {
                    param = JSON.parseObject(dataStr, BLStdControlParam.class);
                } catch (RuntimeException e) {
                    param = null;
                }
                result = dnaControl(did, subDid, param);
            }
            return JSON.toJSONString(result);
        }

        /** The bytes a control request is sent as (its JSON), for a device that exists; else null. */
        public static synchronized byte[] dnaControlData(String did, String subDid, BLStdControlParam param) {
            String id = isEmpty(subDid) ? did : subDid;
            if (param == null || id == null || !DEVICES.containsKey(id)) {
                return null;
            }
            return JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8);
        }

        /** A device under control answers a passthrough with the bytes it was sent. */
        public static synchronized BLPassthroughResult dnaPassthrough(String did, String subDid, byte[] data) {
            BLPassthroughResult result = new BLPassthroughResult();
            if (target(did, subDid) == null) {
                return offline(result);
            }
            if (data == null) {
                return fail(result, ERR_PARAM, "no data");
            }
            result.setData(data.clone());
            result.setMsg("ok");
            return result;
        }

        /** Tickets a page was given for a device: ticket -> did. */
        private static final Map<String, String> TICKETS = new LinkedHashMap<>();

        /** Authorizes a page to a device under control: a new ticket for it; null when it is offline. */
        public static synchronized String deviceAuth(String did) {
            if (controlled(did) == null) {
                return null;
            }
            byte[] ticket = new byte[16];
            RANDOM.nextBytes(ticket);
            TICKETS.put(hex(ticket), did);
            return hex(ticket);
        }

        /** The devices a ticket authorizes: none for a ticket never issued. */
        public static synchronized List<String> queryDeviceAuth(String ticket) {
            List<String> dids = new ArrayList<>();
            if (ticket != null && TICKETS.containsKey(ticket)) {
                dids.add(TICKETS.get(ticket));
            }
            return dids;
        }

        public static BLIRCodeInfoResult queryRMACIRCodeInfomation(String path) {
            BLIRCodeInfoResult result = new BLIRCodeInfoResult();
            String text = readText(path);
            if (text == null) {
                return fail(result, ERR_PARAM, "code library not found: " + path);
            }
            result.setInfomation(text);
            result.setMsg("ok");
            return result;
        }

        /** An IR frame for the state asked for: "AC", then the state values, then a checksum. */
        public static BLIRCodeDataResult queryRMACIRCodeData(String path, BLQueryIRCodeParams p) {
            BLIRCodeDataResult result = new BLIRCodeDataResult();
            if (readText(path) == null || p == null) {
                return fail(result, ERR_PARAM, "code library not found: " + path);
            }
            int[] values = {'A', 'C', p.getState(), p.getMode(), p.getTemperature(), p.getSpeed(), p.getDirect(),
                    p.getLeft_right_direct(), p.getAnion(), p.getQuick_cool(), p.getQuick_heat(), p.getAssist_heat(),
                    p.getMute(), p.getChild_lock(), p.getEco(), p.getScreen(), p.getSleep()};
            byte[] frame = new byte[values.length + 1];
            int sum = 0;
            for (int i = 0; i < values.length; i++) {
                frame[i] = (byte) values[i];
                sum += values[i] & 0xff;
            }
            frame[values.length] = (byte) sum;
            result.setIrcode(hex(frame));
            result.setMsg("ok");
            return result;
        }

        private static Device controlled(String did) {
            Device d = did == null ? null : DEVICES.get(did);
            return d != null && d.controlled ? d : null;
        }

        /** A sub-device reached through its gateway: the gateway must be under control. */
        private static Device subDevice(String did, String subDid) {
            Device sub = subDid == null ? null : DEVICES.get(subDid);
            return controlled(did) != null && sub != null && did.equals(sub.info.getpDid()) ? sub : null;
        }

        private static Device target(String did, String subDid) {
            return isEmpty(subDid) ? controlled(did) : subDevice(did, subDid);
        }

        private static BLDNADevice snapshot(Device d) {
            BLDNADevice copy = d.info.copy();
            copy.setState(d.controlled || d.onNetwork ? STATE_LOCAL : STATE_OFFLINE);
            return copy;
        }

        private static ArrayList<BLStdData.Value> copyValues(List<BLStdData.Value> values) {
            ArrayList<BLStdData.Value> copy = new ArrayList<>();
            if (values != null) {
                for (BLStdData.Value v : values) {
                    BLStdData.Value c = new BLStdData.Value();
                    c.setIdx(v.getIdx());
                    c.setVal(v.getVal());
                    copy.add(c);
                }
            }
            return copy;
        }

        private static <T extends BLBaseResult> T ok(T result) {
            result.setMsg("ok");
            return result;
        }

        private static <T extends BLBaseResult> T offline(T result) {
            return fail(result, ERR_OFFLINE, "device offline");
        }

        private static <T extends BLBaseResult> T fail(T result, int status, String msg) {
            result.setStatus(status);
            result.setMsg(msg);
            return result;
        }

        private static String readText(String path) {
            try {
                File file = path == null ? null : new File(path);
                return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
            } catch (Exception e) {
                return null;
            }
        }

        private static boolean isEmpty(String s) {
            return s == null || s.isEmpty();
        }

        private static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }
}

/*
 * Process-wide singleton that parses server entries from the app_server_config XML resource into a
 * cached list. It looks entries up by the current host, by device TCP server or by server id, and
 * returns the first entry when none match. The current host and the other server settings are
 * stored in app preferences, so they outlast the process. The parsed list lives only in memory.
 * Each lookup calls serverList, which parses the resource on first use and again whenever the
 * cached list is empty.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;

import java.util.ArrayList;
import java.util.List;

public class AppServiceManager {

    /**
     * volatile lets the double-checked lock publish the fully built instance to other threads.
     */
    private volatile static AppServiceManager mInstance;

    private AppServiceManager() {

    }

    /**
     * The unlocked check skips synchronization once the instance exists. The check inside the lock
     * stops two racing threads from each creating one.
     */
    public static AppServiceManager getInstance() {
        if (mInstance == null) {
            synchronized (AppServiceManager.class) {
                if (mInstance == null) {
                    mInstance = new AppServiceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Cache filled by serverList; access to it is not synchronized.
     */
    private List<BLAppServerInfo> mServerInfoList;

    public List<BLAppServerInfo> serverList(Context ctx) {
        // An empty list is also reparsed, so a parse that produced nothing is retried on the next
        // call.
        if (mServerInfoList == null || mServerInfoList.isEmpty()) {
            if (mServerInfoList == null) {
                mServerInfoList = new ArrayList<BLAppServerInfo>();
            }
            XmlResourceParser parser = ctx.getResources().getXml(R.xml.app_server_config);
            try {
                // Walks the parser events until END_DOCUMENT. Each START_TAG named item becomes
                // one entry, and other tags are skipped.
                while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlResourceParser.START_TAG) {
                        if (parser.getName().equals("item")) { // 遇到节点了,处理
                            BLAppServerInfo serverInfo = new BLAppServerInfo();
                            serverInfo.setServerId(parser.getAttributeValue(null, "serverId"));
                            // title, name and hint are stored as resource ids, with -1 when the
                            // attribute is absent.
                            serverInfo.setTitle(parser.getAttributeResourceValue(null, "title", -1));
                            serverInfo.setName(parser.getAttributeResourceValue(null, "name", -1));
                            serverInfo.setHint(parser.getAttributeResourceValue(null, "hint", -1));
                            serverInfo.setHost(parser.getAttributeValue(null, "host"));
                            serverInfo.setDeviceHttpServer(parser.getAttributeValue(null, "deviceHttpServer"));
                            serverInfo.setDeviceTcpServer(parser.getAttributeValue(null, "deviceTcpServer"));
                            serverInfo.setLicense(parser.getAttributeValue(null, "license"));
                            serverInfo.setLid(parser.getAttributeValue(null, "lid"));
                            serverInfo.setCompanyId(parser.getAttributeValue(null, "companyId"));
                            mServerInfoList.add(serverInfo);
                        }
                    }
                    parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the parser is closed either way.
                parser.close();
            }
        }
        return mServerInfoList;
    }

    public BLAppServerInfo serverInfo(Context ctx) {
        List<BLAppServerInfo> serverList = serverList(ctx);
        for (BLAppServerInfo serverInfo : serverList) {
            // Compares each entry with the host stored under CURRENT_USE_HOST; the first match
            // wins.
            if (serverInfo.getHost().equals(getHost())) {
                return serverInfo;
            }
        }
        // With no match, the first configured entry is returned. The same fallback ends both other
        // lookups.
        return serverList.get(0);
    }

    public BLAppServerInfo deviceServiceInfo(Context ctx, String deviceTcpServer) {
        List<BLAppServerInfo> serverList = serverList(ctx);
        for (BLAppServerInfo serverInfo : serverList) {
            // Matches on exact string equality of the device TCP server address.
            if (serverInfo.getDeviceTcpServer().equals(deviceTcpServer)) {
                return serverInfo;
            }
        }
        return serverList.get(0);
    }

    public BLAppServerInfo serverInfoById(Context ctx, String serverId) {
        List<BLAppServerInfo> serverList = serverList(ctx);
        for (BLAppServerInfo serverInfo : serverList) {
            // The id is the receiver of equals, so entries with a null serverId simply do not
            // match.
            if (serverId.equals(serverInfo.getServerId())) {
                return serverInfo;
            }
        }
        return serverList.get(0);
    }

    public String getHost() {
        // Returns null when no host has been stored yet.
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "CURRENT_USE_HOST", null);
    }

    public void setHost(String host) {
        // Changes which entry serverInfo returns on its next call.
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "CURRENT_USE_HOST", host);
    }

    public String getTcpHost() {
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "APP_SERVER_TCP_HOST");
    }

    public void setTcpHost(String tcpHost) {
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "APP_SERVER_TCP_HOST", tcpHost);
    }

    public String getHttpHost() {
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "APP_SERVER_HTTP_HOST");
    }

    public void setHttpHost(String httpHost) {
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "APP_SERVER_HTTP_HOST", httpHost);
    }

    public void setLicense(String license) {
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "APP_SERVER_LICENSE", license);
    }

    public String getLicense() {
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "APP_SERVER_LICENSE");
    }

    public void setLid(String lid) {
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "APP_SERVER_LID", lid);
    }

    public String getLid() {
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "APP_SERVER_LID");
    }

    public void setPkgName(String pkgName) {
        BLPreferencesUtils.putString(BLAppUtils.getApp(), "APP_SERVER_PACKAGE_NAME", pkgName);
    }

    public String getPkgName() {
        return BLPreferencesUtils.getString(BLAppUtils.getApp(), "APP_SERVER_PACKAGE_NAME");
    }

    public void setServerName(int nameResId) {
        BLPreferencesUtils.putInt(BLAppUtils.getApp(), "APP_SERVER_NAME", nameResId);
    }

    public int getServerName() {
        // Returns -1 when no name id is stored, the same marker used for missing resource
        // attributes.
        return BLPreferencesUtils.getInt(BLAppUtils.getApp(), "APP_SERVER_NAME", -1);
    }
}

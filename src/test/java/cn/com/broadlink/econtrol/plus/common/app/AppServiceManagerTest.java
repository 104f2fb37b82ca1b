/*
 * Checks how the server manager resolves entries in its list of two servers. Lookups by host, by
 * device TCP server and by server id return the matching entry, and an unknown key falls back to
 * the first entry.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;

@RunWith(RobolectricTestRunner.class)
public class AppServiceManagerTest {

    @Test
    public void lookupsFindTheirEntryAndFallBackToTheFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // BLAppUtils gets the application before the manager singleton is used.
        BLAppUtils.init(app);
        AppServiceManager manager = AppServiceManager.getInstance();
        List<BLAppServerInfo> servers = manager.serverList(app);
        assertEquals(2, servers.size());
        BLAppServerInfo first = servers.get(0);
        BLAppServerInfo second = servers.get(1);
        assertEquals(R.string.str_server_global, second.getName());

        manager.setHost(second.getHost());
        assertEquals(second, manager.serverInfo(app));
        // A host that matches no entry makes serverInfo return the first server rather than null.
        manager.setHost("unknown.example");
        assertEquals(first, manager.serverInfo(app));

        assertEquals(second, manager.deviceServiceInfo(app, second.getDeviceTcpServer()));
        assertEquals(first, manager.deviceServiceInfo(app, "nowhere:1"));
        assertEquals(second, manager.serverInfoById(app, second.getServerId()));
        assertEquals(first, manager.serverInfoById(app, "none"));
        // getServerName gives -1 here, with the host still set to the unmatched value.
        assertEquals(-1, manager.getServerName());
    }
}

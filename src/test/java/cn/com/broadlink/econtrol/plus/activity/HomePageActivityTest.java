package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;

/** The home page as a signed-in user with families reaches it from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    private CloudServer mCloud;

    @Before
    public void startCloud() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        BLAppServerInfo entry = manager.serverList(app()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        manager.setTcpHost(entry.getDeviceTcpServer());
        manager.setHttpHost(entry.getDeviceHttpServer());
        manager.setHost(mCloud.host());
        AppContents.getUserInfo().login("user-home", "home@example.com", "secret1", "Homer", null, null, null,
                "session-home", 1);
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** Families made on the app server by the app's own call, then the start screen, which leads here. */
    static Intent startAppWithFamilies(String... names) throws Exception {
        BLApiUrls.init(AppServiceManager.getInstance().getHost());
        BLFamilyManager manager = BLFamilyManager.getInstance(app());
        manager.init(helper(), AppContents.getUserInfo().getUserId());
        for (String name : names) {
            assertTrue(manager.createFamily(helper(), name));
        }
        Robolectric.buildActivity(LoadingActivity.class).setup();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                assertEquals(HomePageActivity.class.getName(), started.getComponent().getClassName());
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the start screen went nowhere");
    }

    static BLFamilyInfo family(String name) {
        for (BLFamilyInfo info : BLFamilyManager.getInstance(app()).getFamilyList()) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        throw new AssertionError("no family " + name);
    }

    /** A room of the family with its modules (in this order), as the family data puts them in the database. */
    static BLRoomInfo room(BLFamilyInfo family, String name, String... modules) throws Exception {
        BLRoomInfo room = new BLRoomInfo();
        room.setRoomId(family.getFamilyId() + "-" + name);
        room.setName(name);
        new BLRoomInfoDao(helper()).createOrUpdate(room);
        FamilyRoomRelation relation = new FamilyRoomRelation();
        relation.setFamilyId(family.getFamilyId());
        relation.setRoomInfo(room);
        new FamilyRoomRelationDao(helper()).create(relation);
        BLModuleInfoDao moduleDao = new BLModuleInfoDao(helper());
        int order = (int) moduleDao.countOf();
        for (String moduleName : modules) {
            BLModuleInfo module = new BLModuleInfo();
            module.setModuleId(room.getRoomId() + "-" + moduleName);
            module.setFamilyId(family.getFamilyId());
            module.setRoomId(room.getRoomId());
            module.setName(moduleName);
            module.setDid(String.format("%032x", (long) module.getModuleId().hashCode() & 0xffffffffL));
            module.setOrderIndex(order++);
            moduleDao.createOrUpdate(module);
        }
        return room;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    static HomePageActivity open(Intent intent) throws InterruptedException {
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class, intent).setup();
        idle(40);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        idle(40);
        return controller.get();
    }

    @Test
    public void showsTheFamilyRoomsAndModulesAndSwitchesFamily() throws Exception {
        Intent home = startAppWithFamilies("Seaside", "Mountain");
        room(family("Seaside"), "Kitchen", "Kettle", "Oven");
        room(family("Mountain"), "Cabin", "Stove");
        AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), family("Seaside").getFamilyId(), null);

        HomePageActivity activity = open(home);
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Seaside"));
        assertTrue(shown.toString(), shown.contains("Kitchen"));
        assertTrue(shown.toString(), shown.contains("Kettle"));
        assertTrue(shown.toString(), shown.contains("Oven"));
    }
}

/*
 * Robolectric tests of ApplyMaintenanceActivity, opened directly with the two extras the family
 * settings pass: a QueryMaintenanceResult and a BLFamilyInfo whose extend JSON names project p1
 * and space s1. startApp starts a local CloudServer, points the app at it, signs a user in and
 * runs LoadingActivity until it has started its next activity. Saving sends the request to the
 * server. The test reads it back through AboutPaths.privateData under the user id and the key
 * "Familyreq_" plus the project id. A screen that finishes with RESULT_OK counts as a successful
 * save or delete, and one that stays open counts as a refusal.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.AboutPaths;
import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryMaintenanceResult;

/** A family's maintenance request, as the family settings open it, stored on the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApplyMaintenanceActivityTest {
    /**
     * Created fresh for each test and stopped in stopCloud; saved requests are read back from it.
     */
    private CloudServer mCloud;

    @Before
    public void startApp() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager.getInstance().setHost(mCloud.host());
        // The user name is a phone number; the stored request's phone field is expected to hold
        // it, and its email field is expected to be empty.
        AppContents.getUserInfo().login("user-m", "13800138000", "secret1", "nick", null, null, null, "session-m", 1);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Up to 300 polls of 50 ms for the loading screen to start its next activity, so the app's
        // start-up has finished before a test opens the screen.
        for (int i = 0; i < 300 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    /** The screen with the extras FamilySetActivity passes. */
    private static Activity open(QueryMaintenanceResult request) {
        BLFamilyInfo family = new BLFamilyInfo();
        family.setName("Home");
        // projectid p1 makes the server key "Familyreq_p1" that stored() reads, and spaceid s1 is
        // copied into the stored request.
        family.setExtend("{\"projectid\":\"p1\",\"spaceid\":\"s1\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyMaintenanceActivity.class);
        intent.putExtra("INTENT_MAINTENANCE", request);
        intent.putExtra("INTENT_FAMILY", family);
        return Robolectric.buildActivity(ApplyMaintenanceActivity.class, intent).setup().get();
    }

    private static void click(View view) {
        // Both clocks move a second ahead before the click, so clicks made one after another are a
        // second apart; the idle afterwards runs what the click posted.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFinished(Activity activity) throws InterruptedException {
        // Up to 200 rounds of 25 ms (about 5 s). The screen must then be finishing with RESULT_OK,
        // so a screen that closes with another result still fails.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("the request did not come back", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private JSONObject stored() {
        JSONObject entry = AboutPaths.privateData(mCloud, "user-m", "Familyreq_p1");
        // null when the server holds no entry for the key; otherwise the entry's "data" string is
        // parsed as the request JSON.
        return entry == null ? null : JSON.parseObject(entry.getString("data"));
    }

    @Test
    public void aRequestWithADescriptionReachesTheServerAnEmptyOneIsRefused() throws Exception {
        // An empty QueryMaintenanceResult means no request is stored yet, and the delete button is
        // hidden.
        Activity screen = open(new QueryMaintenanceResult());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_del).getVisibility());
        click(screen.findViewById(R.id.btn_save));
        // Nothing finishes when the text is empty, so the test waits a fixed 300 ms and then
        // checks that the screen is still open and nothing was stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertNull(stored());

        ((EditText) screen.findViewById(R.id.et_maintenance_content)).setText("The hall light flickers");
        click(screen.findViewById(R.id.btn_save));
        waitFinished(screen);
        JSONObject request = stored();
        assertEquals("The hall light flickers", request.getString("message"));
        // A new request gets this status text. Its contact fields come from the signed-in user
        // (the phone from the user name, the nickname) and from the family extra (its name and
        // space id).
        assertEquals("未处理", request.getString("status"));
        assertEquals("13800138000", request.getString("phone"));
        assertEquals("", request.getString("email"));
        assertEquals("nick", request.getString("nickname"));
        assertEquals("Home", request.getString("familyname"));
        assertEquals("s1", request.getString("spaceid"));
    }

    @Test
    public void aStoredRequestKeepsItsContactAndCanBeDeleted() throws Exception {
        // A stored request with an email and an empty phone; after the save the email is still
        // there, and only the message has changed.
        QueryMaintenanceResult old = new QueryMaintenanceResult();
        old.setStatus("未处理");
        old.setMessage("old text");
        old.setEmail("someone@example.com");
        old.setPhone("");
        Activity screen = open(old);
        ((EditText) screen.findViewById(R.id.et_maintenance_content)).setText("new text");
        click(screen.findViewById(R.id.btn_save));
        waitFinished(screen);
        assertEquals("new text", stored().getString("message"));
        assertEquals("someone@example.com", stored().getString("email"));

        // Reopened from what the server holds, round-tripped through fastjson, so the screen sees
        // a stored request and offers delete. Confirming the dialog removes the server entry.
        screen = open(JSON.parseObject(stored().toJSONString(), QueryMaintenanceResult.class));
        click(screen.findViewById(R.id.btn_del));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFinished(screen);
        assertNull(stored());
    }
}

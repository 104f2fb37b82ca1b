package cn.com.broadlink.econtrol.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;

/**
 * The README's start command: the host's part only. It starts the app server stand-in and points
 * the app's server setting at it, starts the real application (from the manifest) and its
 * launcher activity in Robolectric, lets the loading screen's timer and the main
 * looper run, follows each activity the app starts, and prints the screen reached and its texts.
 * Not a test: surefire's default patterns skip it; run it with -Dtest=StartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    @Test
    public void start() throws Exception {
        // no run reaches an outside host: the Facebook SDK's background work is not run
        FacebookSdk.setExecutor(command -> { });
        // the app server stand-in, reached through the app's own server setting
        CloudServer cloud = CloudServer.start();
        cloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        if (manager.getLicense() == null) {
            BLAppServerInfo entry = manager.serverList(RuntimeEnvironment.getApplication()).get(1);
            manager.setLicense(entry.getLicense());
            manager.setLid(entry.getLid());
            manager.setTcpHost(entry.getDeviceTcpServer());
            manager.setHttpHost(entry.getDeviceHttpServer());
            manager.setServerName(entry.getName());
        }
        manager.setHost(cloud.host());
        System.out.println("app server stand-in: https://" + cloud.host());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity current = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        System.out.println("screen: " + current.getClass().getSimpleName());
        Intent next;
        while ((next = nextStarted(15000)) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("screen: " + type.getSimpleName());
        }
        print(current);
        cloud.stop();
    }

    /** Runs the main looper until the app starts another activity, or the time is up. */
    static Intent nextStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}

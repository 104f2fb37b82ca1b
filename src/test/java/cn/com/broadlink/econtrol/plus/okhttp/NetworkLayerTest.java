/*
 * Drives the app's HTTP clients, download accessor, private-data manager, event collector and
 * rating prompt against a local CloudServer whose host is set in AppServiceManager before the SDK
 * is initialised. Setup signs in user u1 with session "session-u1" and sets a static home family,
 * and request headers are checked against these values. recordingPath installs handlers that store
 * each request's headers in mSeen and answer with a chosen status. listenForSession re-initialises
 * AppServiceFactory with a listener that prefixes "text:" to messages and counts session-invalid
 * callbacks in mSessionInvalid. Toasts and callbacks appear only after the main looper is idled,
 * so each test idles it before asserting.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.sun.net.httpserver.Headers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLRateAndFeedbackUnit;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLDownLoadAccessser;
import cn.com.broadlink.econtrol.plus.http.DownloadParameter;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCloudService;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCommonService;
import cn.com.broadlink.econtrol.plus.plugin.unify.IAppCloudService;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataResult;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataResult;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateHeadParam;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdkplugin.BLPicker;
import retrofit2.HttpException;

/** The app's network layer against the app server stand-in, with the host the app's own init sets. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private CloudServer mCloud;
    /**
     * Headers of each request that reached a recording path, in arrival order; tests read index 0
     * for the first call.
     */
    private final List<Headers> mSeen = new ArrayList<>();
    /**
     * One entry per onAccountSessionInvalid callback, so its size is the number of session errors
     * the interceptor reported.
     */
    private final List<String> mSessionInvalid = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        // Gives the Facebook SDK an executor that drops every task, so its background work never
        // runs during the tests.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        // Takes the second server entry's license and lid, then points the host at the local
        // server. The order matters: initEControlSDK below reads these values.
        BLAppServerInfo entry = manager.serverList(app()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        manager.setHost(mCloud.host());
        EControlApplication.getInstance().initEControlSDK();
        // Signs in u1. The userid and loginsession headers and the signed-out cases later compare
        // against this login.
        AppContents.getUserInfo().login("u1", "u1@example.com", "secret1", "nick", null, null, null, "session-u1", 1);
        BLFamilyInfo family = new BLFamilyInfo();
        family.setFamilyId("family-1");
        // A static field, so the family set here stays in place for every later request in the
        // same JVM; the familyid header is expected to carry it.
        HomePageActivity.mBlFamilyInfo = family;
    }

    @After
    public void stopCloud() {
        // Stops the server after each test, so the next test's setup starts a fresh one with its
        // own handlers.
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A test path on the stand-in that records each request's headers and answers the given status. */
    private void recordingPath(String path, int status) {
        mCloud.handle(path, request -> {
            mSeen.add(request.headers);
            // Status 0 means a plain success body; any other value becomes an error body with that
            // status and the text "refused".
            return status == 0 ? CloudServer.ok() : CloudServer.error(status, "refused");
        });
    }

    private void listenForSession() {
        // Replaces the interceptor listener with the license id and the local host. Only this
        // test's calls go through it, which is why the 404 test sees untranslated toasts.
        AppServiceFactory.init(BLLet.getLicenseId(), mCloud.host(), new IRxHttpInterceptorListener() {
            @Override
            public String multiLanguageText(String str) {
                return "text:" + str;
            }

            @Override
            public String multiLanguageText(int resId) {
                // Returning null for resource ids leaves only the string-key path, whose "text:"
                // prefix the toast assertions look for.
                return null;
            }

            @Override
            public void onAccountSessionInvalid() {
                mSessionInvalid.add("invalid");
            }
        });
    }

    @Test
    public void requestCarriesTheInterceptorHeadersAndASessionErrorReachesTheListener() {
        recordingPath("/test/session", -1009);
        listenForSession();
        Map<String, String> header = new HashMap<>();
        header.put("sign", "s1");
        // Seconds since the epoch taken before the call; the timestamp header must be at least
        // this value.
        long before = System.currentTimeMillis() / 1000;
        String answer = AppCloudService.getInstance().request("/test/session", header, "{}".getBytes(), String.class).blockingFirst();
        // Runs whatever the call posted to the main looper, so the toast and listener effects
        // exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(answer.contains("-1009"));
        Headers seen = mSeen.get(0);
        assertEquals("s1", seen.getFirst("sign"));
        assertEquals("u1", seen.getFirst("userid"));
        assertEquals("session-u1", seen.getFirst("loginsession"));
        assertEquals("family-1", seen.getFirst("familyid"));
        assertEquals(BLLet.getLicenseId(), seen.getFirst("licenseid"));
        assertTrue(Long.parseLong(seen.getFirst("timestamp")) >= before);
        // messageId is compared after dividing by 1000, so it must be at least the start time in
        // milliseconds.
        assertTrue(Long.parseLong(seen.getFirst("messageId")) / 1000 >= before);
        assertEquals(1, mSessionInvalid.size());
        // The toast is the listener's translation of the key "common_error_1009" with the code
        // appended in parentheses, which shows that -1009 went through the string-key path.
        assertEquals("text:common_error_1009(-1009)", ShadowToast.getTextOfLatestToast());

        // Without toasts the session check still runs; another error code is no session error.
        ShadowToast.reset();
        // A service built with false shows no toast, yet this -1009 reply still adds a second
        // session callback, while the -2013 reply below adds none.
        AppCommonService.Creater.newService(false).request(new HashMap<>(), "/test/session").blockingFirst();
        recordingPath("/test/refused", -2013);
        AppCommonService.Creater.newService(false).request(new HashMap<>(), "/test/refused").blockingFirst();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mSessionInvalid.size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorStatusFailsTheCallAndShowsTheBareCodeWithoutATranslation() {
        try {
            // No handler exists for this path, so the server answers 404; blockingFirst rethrows
            // Retrofit's HttpException, which carries the status.
            AppCloudService.getInstance().request("/no/such/path", null, null, String.class).blockingFirst();
            fail("a 404 must fail the call");
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Without the "text:" prefix or any wording, the toast is just the status code as text.
        assertEquals("404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorCodesMapToTheirTexts() {
        // -4000 and -4032 map to resource strings, -4017 and -2002 to a text with the code in
        // parentheses, and an unknown code such as 42 to a generic "Error Code" text.
        assertEquals(app().getString(R.string.str_common_time_out), BLNetworkErrorMsgUtils.codeMessage(app(), -4000));
        assertEquals("Data error (-4017)", BLNetworkErrorMsgUtils.codeMessage(app(), -4017));
        assertEquals("Authentication failed (-2002)", BLNetworkErrorMsgUtils.codeMessage(app(), -2002));
        assertEquals(app().getString(R.string.str_common_error_script), BLNetworkErrorMsgUtils.codeMessage(app(), -4032));
        assertEquals("Error Code : 42", BLNetworkErrorMsgUtils.codeMessage(app(), 42));
    }

    @Test
    public void downloadWritesTheFileWithProgressAndAMissingFileIsAnError() throws Exception {
        // 300 KiB from a seeded Random, so the content is the same on every run and can be
        // compared byte for byte.
        byte[] content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        mCloud.putFile("/files/fw.bin", content);
        File dir = Files.createTempDirectory("dl").toFile();
        // The save path sits in a "save" directory that does not exist yet, so the accessor must
        // create it.
        File save = new File(dir, "save/fw.bin");
        List<long[]> progress = new ArrayList<>();
        BLDownLoadAccessser accessor = new BLDownLoadAccessser(app());
        accessor.setOnProgressListener((cur, total) -> progress.add(new long[]{cur, total}), 1);

        // The temporary and final paths are separate. The accessor returns true on success, and
        // the file must end up at the final path.
        Boolean done = accessor.execute(BLApiUrls.BASE_APP_MANAGE + "/files/fw.bin", null,
                new DownloadParameter(new File(dir, "tmp/fw.bin").getPath(), save.getPath()));
        assertTrue(done);
        assertArrayEquals(content, Files.readAllBytes(save.toPath()));
        // The first progress report is (0, total): it comes before any bytes are written and
        // already knows the full length.
        assertEquals(0, progress.get(0)[0]);
        assertEquals(content.length, progress.get(0)[1]);

        File missing = new File(dir, "save/none.bin");
        // For a path with no file the accessor returns null, and nothing is left at the save path.
        assertNull(new BLDownLoadAccessser(app()).execute(BLApiUrls.BASE_APP_MANAGE + "/files/none.bin", null,
                new DownloadParameter(new File(dir, "tmp/none.bin").getPath(), missing.getPath())));
        assertFalse(missing.exists());

        // The Retrofit path reports percentages through the download interceptor.
        List<Integer> percents = new ArrayList<>();
        // Downloads the same file through the Retrofit service with a progress listener. The last
        // reported percentage must be 100, and the body must match the stored bytes.
        byte[] body = IAppCloudService.Creater.newService(new IDownloadProgressListener() {
            @Override
            public void onProgress(int newProgress) {
                percents.add(newProgress);
            }
        }).request(new HashMap<>(), "/files/fw.bin").blockingFirst().bytes();
        assertArrayEquals(content, body);
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    }

    @Test
    public void privateDataIsWrittenAndReadBack() throws Exception {
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid("did-1");
        device.setPid("pid-1");
        device.setKey("key-1");
        device.setTerminalId(1);
        BLPrivateDataManager manager = new BLPrivateDataManager(app());

        // The device's did, pid, key and terminal id identify its data. "linkage_list" written
        // with add is read back by queryDevPrivateData under the same ids.
        BaseResult added = manager.operateDevPrivateData("add", device, "linkage_list", "[1,2]", BaseResult.class);
        assertTrue(added.isSuccess());
        DevPrivateDataResult read = manager.queryDevPrivateData("did-1", "pid-1", "key-1", 1,
                Collections.singletonList("linkage_list"));
        assertEquals("[1,2]", read.getData().get(0).getDataList().get(0).getData());

        // User private data goes through an Observable; the query returns a BLDataBaseResult whose
        // data object holds the list of stored entries.
        manager.operateUserPrivateData("add", "Familyreq_p1", "{\"a\":1}", BLDataBaseResult.class).blockingFirst();
        BLDataBaseResult user = manager.operateUserPrivateData("query", "Familyreq_p1", null, BLDataBaseResult.class).blockingFirst();
        assertEquals("{\"a\":1}", user.getDataObject(PrivateDataResult.class).getDataList().get(0).getData());

        // Signed out: the server refuses the request and says so.
        AppContents.getUserInfo().loginOut();
        BaseResult refused = manager.operateDevPrivateData("query", device, "linkage_list", null, BaseResult.class);
        assertEquals(-1009, refused.getStatus());
    }

    @Test
    public void companyPrivateDataKeepsOpenDataApartDeletesAndRefusesTheSignedOut() throws Exception {
        BLPrivateDataManager manager = new BLPrivateDataManager(app());
        // The tag combines a fixed prefix with u1's email. joinFamilyByPrivateData is given that
        // email and looks up open data under this tag.
        String tag = "company_AuthorizationCode_u1@example.com";
        // open data, as another client stores it: the home page's query for open data finds it
        PrivateHeadParam head = new PrivateHeadParam();
        head.setUserid("u2");
        head.setLoginsession("session-u2");
        // Writes straight to the company private-data endpoint. dataLimit "open" marks the entry
        // as open data, which the family-join query reads.
        new BLHttpPostAccessor(app()).execute(BLApiUrls.BASE_APP_MANAGE + "/appsync/group/companyprivatedata?action=add", head,
                "[{\"dataLimit\":\"open\",\"mtag\":\"" + tag + "\",\"data\":\"CODE-v2\"}]", BLDataBaseResult.class);
        assertEquals("CODE-v2", manager.joinFamilyByPrivateData("u1@example.com").blockingFirst().getQrData());
        // the user's own data under that tag is not the open data, and a delete removes it
        assertTrue(privateList(manager, tag).isEmpty());
        manager.operateUserPrivateData("add", tag, "mine", BLDataBaseResult.class).blockingFirst();
        assertEquals("mine", privateList(manager, tag).get(0).getData());
        assertTrue(manager.operateUserPrivateData("delete", tag, "mine", BLDataBaseResult.class).blockingFirst().succeed());
        assertTrue(privateList(manager, tag).isEmpty());
        assertEquals("CODE-v2", manager.joinFamilyByPrivateData("u1@example.com").blockingFirst().getQrData());

        AppContents.getUserInfo().loginOut();
        assertEquals(-1009, manager.operateUserPrivateData("query", tag, null, BLDataBaseResult.class).blockingFirst().getStatus());
    }

    /**
     * Queries u1's own private entries for a tag and unwraps the data list, which is empty when
     * nothing is stored.
     */
    private static List<PrivateDataInfo> privateList(BLPrivateDataManager manager, String tag) {
        BLDataBaseResult result = manager.operateUserPrivateData("query", tag, null, BLDataBaseResult.class).blockingFirst();
        return result.getDataObject(PrivateDataResult.class).getDataList();
    }

    @Test
    public void usageEventsReachTheCollectorWithTheirFields() {
        // Function 4 from entry 1; the newest recorded event must carry both numbers plus the
        // click event and category ids.
        BLAppDataUploadUtils.UserClick.onClickFunEntry(4, 1);
        List<Map<String, Object>> events = BLPicker.events();
        Map<String, Object> event = events.get(events.size() - 1);
        assertEquals(BLAppDataUploadUtils.ID_DATA_UPLOAD, event.get("id"));
        Map<?, ?> values = (Map<?, ?>) event.get("values");
        assertEquals(4, values.get("function"));
        assertEquals(1, values.get("entry"));
        assertEquals(BLAppDataUploadUtils.EVENT_ID.USER_CLICK.USER_CLICK_FUNCTION, values.get("eventId"));
        assertEquals(BLAppDataUploadUtils.EVENT_CAT_ID.USER_CLICK, values.get("cat"));

        // An empty event and a call that did not fail are not sent.
        BLAppDataUploadUtils.onEvent(1, 1, new int[0], new HashMap<>());
        BLAppDataUploadUtils.onError(0, "ok", "f", null, null);
        assertEquals(events.size(), BLPicker.events().size());
    }

    @Test
    public void theThirdVisitAsksForARatingAndFeedbackOpensTheServersFeedbackPage() {
        BaseActivity activity = Robolectric.buildActivity(WelcomeHomePageActivity.class).setup().get();
        // Baseline count of dialogs the activity showed during setup, so later checks count only
        // dialogs from checkShouldPop.
        int shown = ShadowDialog.getShownDialogs().size();
        BLRateAndFeedbackUnit.getInstance().checkShouldPop(activity);
        BLRateAndFeedbackUnit.getInstance().checkShouldPop(activity);
        // Two calls add no dialog; the third call in a row shows the prompt.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        BLRateAndFeedbackUnit.getInstance().checkShouldPop(activity);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        ListView list = alert.findViewById(R.id.dialog_list);
        // Position 1 in the prompt's list opens the feedback page in the Cordova activity, with a
        // URL built from the configured host.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(BaseCordovaActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://" + mCloud.host() + "/h5/feedback", page.getStringExtra("INTENT_URL"));
        assertFalse(alert.isShowing());

        // A fourth call adds no dialog, so the prompt does not return after feedback was chosen.
        BLRateAndFeedbackUnit.getInstance().checkShouldPop(activity);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}

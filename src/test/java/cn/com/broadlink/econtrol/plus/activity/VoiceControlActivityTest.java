/*
 * Runs the voice-control screen end to end under Robolectric against a local cloud server. Setup
 * logs a user in, adds a kettle module and a scene through the module-add endpoint, syncs the
 * family into the database, registers two simulated devices and opens the home page. Each test
 * opens the voice screen through the home page's voice button and feeds text to SpeechRecognizer.
 * It then polls, turning the main looper, until the command list shows an expected row or a stored
 * value changes. Results are read back from the device through the SDK's dnaControl "get", from
 * the spoken texts SpeechSynthesizer records, and from ORMLite DAOs. Fixtures for RM and AC
 * modules are written straight into the database before the screen is opened.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.VoiceControlCmdInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/** The voice screen, opened from the home page's voice button, on text fed to the recogniser stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlActivityTest {
    /**
     * One product id shared by both simulated devices; the profile written in setup is named after
     * it, so both devices see the same "pwr" interface.
     */
    private static final String PID = "000000000000000000000000a1f10000";
    /**
     * Device id of the kettle: both modules posted in setup point at it, and tests read its "pwr"
     * value to see that a command reached it.
     */
    private static final String KETTLE = "00000000000000000000a0f1c0de0001";
    /**
     * Device id that every module stored by rmModule points at; tests read its "irda" value to see
     * which button code was sent.
     */
    private static final String RM = "00000000000000000000a0f1c0de0002";
    /**
     * Started fresh in each setup and stopped in stopCloud.
     */
    private CloudServer mCloud;
    private HomePageActivity mHome;
    /**
     * The "Seaside" family; its id and version feed addModule, and its name appears in the
     * expected answer rows.
     */
    private BLFamilyInfo mFamily;

    @Before
    public void homeWithAKettleAndAScene() throws Exception {
        // An executor that drops every task, so the SDK's background work never runs during the
        // tests.
        FacebookSdk.setExecutor(command -> { });
        // Resources resolve for zh-rCN; expected rows are built with voice.getString, so they
        // match whatever locale the screen itself uses.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        mCloud = CloudServer.start();
        // Makes this JVM's HTTPS connections accept the local server's certificate, which
        // addModule's raw HttpsURLConnection depends on.
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        // Must come before addModule: the user id logged in here is sent as the "userid" header on
        // each module post.
        AppContents.getUserInfo().login("user-voice", "voice@example.com", "secret1", "Vera", null, null, null,
                "session-voice", 1);
        Intent home = HomePageActivityTest.startAppWithFamilies("Seaside");
        mFamily = HomePageActivityTest.family("Seaside");
        // the add flow's module add on the app server: the kettle, then a scene that switches it on
        String version = addModule("Kettle", 1, KETTLE, null, mFamily.getVersion());
        // Scene content sets "pwr" idx 1 to 1 on the kettle; aSceneNameRunsTheSceneAndSpeaksItsEnd
        // checks exactly that value.
        addModule("Morning", 5, KETTLE, "{\"cmdParamList\":[{\"params\":[\"pwr\"],\"vals\":[[{\"idx\":1,\"val\":1}]]}]}", version);
        // Pulls the family changes made on the server into the local database, so the screen can
        // find both modules.
        BLFamilyManager.getInstance(RuntimeEnvironment.getApplication()).checkFamilyListUpdateState(helper());
        // Selects the family the home page shows, so voice commands apply to "Seaside".
        AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), mFamily.getFamilyId(), null);
        mHome = HomePageActivityTest.open(home).get();
        // the kettle's product profile (kept beside its script) and the simulated kettle itself
        File dir = new File(BLStorageUtils.getScriptAbsolutePath(PID)).getParentFile();
        // The directory may not exist yet; Files.write below fails without it.
        dir.mkdirs();
        Files.write(new File(dir, PID + ".profile").toPath(),
                "{\"srvs\":[\"2.1.1\"],\"suids\":[{\"suid\":\"u\",\"intfs\":{\"pwr\":[{\"idx\":1,\"act\":3}]}}]}".getBytes(StandardCharsets.UTF_8));
        // Only the kettle joins the family's device manager; the RM device is known to the SDK
        // controller alone and is reached through the modules rmModule stores.
        mHome.mApplication.mBLDeviceManager.insterDevice(device(KETTLE), null, mFamily.getFamilyId());
        BLLet.Controller.addDevice(device(RM));
        // the screen's loading sweep animates for ever: frames only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // the beep the screen plays: Robolectric's media player knows no sound until one is registered
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.vioce)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopCloud() {
        // Each test starts its own server in setup, so each must be stopped here.
        mCloud.stop();
    }

    private static DatabaseHelper helper() {
        // ORMLite's shared helper for the application; every DAO built in this class uses it.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    private static BLDNADevice device(String did) {
        // Device with only did, pid and name set, its name being the did itself.
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setPid(PID);
        device.setName(did);
        return device;
    }

    /** A module as the add flow posts it (CreateModuleParam); the family's new version. */
    private String addModule(String name, int type, String did, String content, String version) throws Exception {
        // Builds
        // {"version":v,"moduleinfo":{"name":..,"moduletype":..,"moduledev":[{"did":..,"content":..}]}},
        // with one device per module.
        JSONObject dev = new JSONObject();
        dev.put("did", did);
        dev.put("content", content);
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", type);
        module.put("moduledev", new JSONArray(Arrays.<Object>asList(dev)));
        JSONObject body = new JSONObject();
        body.put("version", version);
        body.put("moduleinfo", module);
        // setDoOutput makes the connection send a POST once the body is written.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + mCloud.host() + "/appfront/v1/family/module/add").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("userid", AppContents.getUserInfo().getUserId());
        // The server reads the caller and the family from these two headers, not from the body.
        c.setRequestProperty("familyid", mFamily.getFamilyId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx answer makes getInputStream throw, failing setup; otherwise the "version"
        // field of the JSON answer is returned.
        try (InputStream in = c.getInputStream()) {
            return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("version");
        }
    }

    /**
     * Checks the condition before each round and gives up after 200 rounds. Each round moves the
     * main looper 50 ms of virtual time, then sleeps 20 ms so work on real threads can progress,
     * which is about 10 s virtual and at least 4 s real in all.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // The assignment inside the loop test keeps the last result, so the assertion below sees
        // whether the final check passed.
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", ok);
    }

    /** The voice screen the home page's voice button starts (or that intent with the wake flag). */
    private VoiceControlActivity openVoice(boolean wake) throws Exception {
        // Recording permission is granted before the click, so the voice button starts the screen.
        shadowOf(mHome).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mHome.findViewById(R.id.btn_voice).performClick();
        // Robolectric only records the intent; the screen is built from it below with the
        // INTENT_ACTION extra set to the wake flag.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoiceControlActivity.class.getName(), intent.getComponent().getClassName());
        VoiceControlActivity voice = Robolectric.buildActivity(VoiceControlActivity.class,
                intent.putExtra("INTENT_ACTION", wake)).setup().get();
        // Runs work the screen posted during setup, such as its first listening step.
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
    }

    /**
     * Reads the list's adapter at call time. Rows carrying a module become "module:" plus the
     * module's name, other command rows give their content, and items of other types are skipped.
     */
    private static List<String> rows(VoiceControlActivity voice) {
        ListView list = (ListView) voice.findViewById(R.id.cmd_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof VoiceControlCmdInfo) {
                VoiceControlCmdInfo row = (VoiceControlCmdInfo) item;
                rows.add(row.getModuleInfo() != null ? "module:" + row.getModuleInfo().getName() : row.getContent());
            }
        }
        return rows;
    }

    /**
     * Asks the device for one key and returns the first value of the first value list; it throws
     * if the answer carries no data.
     */
    private static Object value(String did, String key) {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add(key);
        return BLLet.Controller.dnaControl(did, null, get).getData().getVals().get(0).get(0).getVal();
    }

    /**
     * Returns the expected row, so callers can check that the same text was also spoken.
     */
    private static String say(VoiceControlActivity voice, String text, String expectedRow) throws InterruptedException {
        SpeechRecognizer.feedText(text);
        waitFor(() -> rows(voice).contains(expectedRow));
        return expectedRow;
    }

    /** The voice button again, for the next command. */
    private static void listen(VoiceControlActivity voice) {
        // Moves the clock a second, as openVoice does, before pressing the button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        voice.findViewById(R.id.btn_voice).performClick();
    }

    @Test
    public void turnOnADeviceSwitchesItsSimulatedDevice() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // The expected row is the order-succeeded string filled with the family name, the module
        // name and the "start" word.
        String answer = say(voice, "turn on kettle", voice.getString(R.string.str_audio_order_succeed, "Seaside", "Kettle",
                voice.getString(R.string.str_common_start)));
        assertEquals(1, value(KETTLE, "pwr"));
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains(answer));
    }

    @Test
    public void turnOnAllSwitchesTheFamilysDevicesAndSpeaksTheResult() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // The all-devices answer names only the family and the action, not a module.
        String answer = say(voice, "turn on all", voice.getString(R.string.str_audio_all_execute_successfully, "Seaside",
                voice.getString(R.string.str_common_start)));
        assertEquals(1, value(KETTLE, "pwr"));
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains(answer));
    }

    @Test
    public void aSceneNameRunsTheSceneAndSpeaksItsEnd() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // The scene answers with its finish string; its content is what switches the kettle on.
        String done = say(voice, "morning", voice.getString(R.string.str_add_scene_finish));
        assertEquals(1, value(KETTLE, "pwr"));
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains(done));
    }

    @Test
    public void textMatchingNothingIsNotUnderstood() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // No module or scene matches this text, so the screen answers with the cannot-recognize
        // string.
        String answer = say(voice, "sing me a song", voice.getString(R.string.str_audio_cannot_recognize_order));
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains(answer));
    }

    @Test
    public void silenceIsAnErrorButClosesTheScreenStartedByWake() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // No text is fed in this test; the row expected is the error string formatted with code
        // 10118.
        String error = voice.getString(R.string.str_common_error_code, 10118);
        // Eleven seconds of virtual time pass with no input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(rows(voice).toString(), rows(voice).contains(error));
        // A screen opened without the wake flag stays open after the error.
        assertFalse(voice.isFinishing());

        VoiceControlActivity woken = openVoice(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // With the wake flag, the same wait shows no error row.
        assertFalse(rows(woken).contains(error));
        // its close timer counts 30 s of the wall clock
        for (int i = 0; i < 70 && !woken.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
        }
        assertTrue(woken.isFinishing());
    }

    /** An RM module of the family on the RM device. */
    private BLModuleInfo rmModule(String id, String name, int type) throws Exception {
        // Modules are written straight into the database with the RM device's did; createOrUpdate
        // replaces a module stored under the same id.
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId(id);
        module.setFamilyId(mFamily.getFamilyId());
        module.setName(name);
        module.setType(type);
        module.setDid(RM);
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        return module;
    }

    private void button(String moduleId, String name, String function, String code) throws Exception {
        BLRmButtonInfo button = new BLRmButtonInfo();
        button.setModuleId(moduleId);
        button.setName(name);
        button.setFunction(function);
        // create fills in the button's id, which the code row below reads, so the button must be
        // stored first.
        new BLRmButtonInfoDao(helper()).create(button);
        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
        codeInfo.setButtonId(button.getButtonId());
        codeInfo.setCode(code);
        new BLRmButtonCodeInfoDao(helper()).create(codeInfo);
    }

    @Test
    public void tvCommandsSendTheNamedButtonAndSwitchButtonsFollowTheAction() throws Exception {
        // The "mute" button's function matches the spoken word, and its code "aa01" is checked
        // below.
        rmModule("tv", "Telly", 24);
        button("tv", "mute", "mute", "aa01");
        rmModule("lines", "Porch", 15);
        // Two buttons share the name "porch light" and differ only in their "on" or "off"
        // function.
        button("lines", "porch light", "line_1_on", "bb01");
        button("lines", "porch light", "line_1_off", "bb00");
        VoiceControlActivity voice = openVoice(false);
        String ok = voice.getString(R.string.str_audio_execute_successfully);

        say(voice, "mute", ok);
        // The RM device's "irda" value holds the last code sent to it.
        assertEquals("aa01", value(RM, "irda"));
        // an "off" command drops the line's "on" button, so one button is left and sent
        listen(voice);
        SpeechRecognizer.feedText("turn off porch light");
        // Here the wait is on the sent code rather than a row, since the command sends exactly one
        // button.
        waitFor(() -> "bb00".equals(value(RM, "irda")));
        // two buttons of the name (no action): both are offered to pick from
        listen(voice);
        say(voice, "porch light", "module:Porch");
        // Both "porch light" buttons list their module, so the row "module:Porch" appears twice.
        assertEquals(2, rows(voice).stream().filter("module:Porch"::equals).count());
    }

    @Test
    public void acCommandsSetTheStoredStateFromTemperatureModeAndSteps() throws Exception {
        rmModule("ac", "Aircon", 10);
        ModuleRelationInfo relation = new ModuleRelationInfo();
        relation.setModuleId("ac");
        // The code URL links the AC module to the temperature-limits file written below.
        relation.setCodeUrl("https://codes.example/ac-1");
        new ModuleRelationInfoDao(helper()).createOrUpdate(relation);
        // The file sits under CONCODE_PATH, named by the MD5 of the code URL; its range of 16 to
        // 30 gives the top used in the steps below.
        File codes = new File(BLStorageUtils.CONCODE_PATH, BLEncryptUtils.MD5String(relation.getCodeUrl()));
        codes.getParentFile().mkdirs();
        Files.write(codes.toPath(), "{\"min_temperature\":16,\"max_temperature\":30}".getBytes(StandardCharsets.UTF_8));
        VoiceControlActivity voice = openVoice(false);
        BLCloudAcInfoDao acDao = new BLCloudAcInfoDao(helper());

        SpeechRecognizer.feedText("aircon 26 cool mode");
        // stored() is called twice, since the row may not exist until the command has been
        // handled.
        waitFor(() -> stored(acDao) != null && stored(acDao).getTem() == 26);
        // The mode stored for "cool" is 4, and the status is 1.
        assertEquals(4, stored(acDao).getMode());
        assertEquals(1, stored(acDao).getStatus());
        // a step up is added to the stored temperature and kept under the library's top
        listen(voice);
        SpeechRecognizer.feedText("aircon warmer by 3");
        // Stored 26 plus a step of 3 gives 29.
        waitFor(() -> stored(acDao).getTem() == 29);
        listen(voice);
        SpeechRecognizer.feedText("aircon warmer by 3");
        // Another step of 3 would give 32, which is above the file's maximum of 30, so 30 is
        // stored.
        waitFor(() -> stored(acDao).getTem() == 30);
        // "I am cold" is heating at 25; "turn off" with no AC words switches it off only
        listen(voice);
        SpeechRecognizer.feedText("i am cold");
        // Both the temperature of 25 and the mode of 1 must be stored before the next command.
        waitFor(() -> stored(acDao).getTem() == 25 && stored(acDao).getMode() == 1);
        listen(voice);
        SpeechRecognizer.feedText("turn off aircon");
        waitFor(() -> stored(acDao).getStatus() == 0);
        // Switching off changes only the status; the temperature stays at 25.
        assertEquals(25, stored(acDao).getTem());
    }

    /**
     * Wraps the DAO's checked SQLException in an AssertionError, so the BooleanSupplier lambdas in
     * waitFor can call it; it returns null while no row with id "ac" exists.
     */
    private static BLCloudAcInfo stored(BLCloudAcInfoDao dao) {
        try {
            return dao.queryForId("ac");
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deviceNamesMatchWholeNamesWithNumbersAsWordsElseByDeviceKeyword() throws Exception {
        VoiceControlActivity voice = openVoice(false);
        // These modules are stored after the screen opened; checkOutDevice still finds them when
        // called below.
        rmModule("lamp2", "Lamp2", 1);
        rmModule("lamp3", "floor lamp", 1);
        List<String> names = new ArrayList<>();
        // "lamptwo" matches only "Lamp2", with the digit taken as a word.
        voice.checkOutDevice(null, "switch on lamptwo").forEach(m -> names.add(m.getName()));
        assertEquals(Arrays.asList("Lamp2"), names);
        names.clear();
        // no whole name: the keyword "lamp" finds the names holding it, in any case
        voice.checkOutDevice(null, "turn on the lamp").forEach(m -> names.add(m.getName()));
        // Both names holding "lamp" are returned, in the order asserted here.
        assertEquals(Arrays.asList("Lamp2", "floor lamp"), names);
        assertTrue(voice.checkOutDevice(null, "turn on the oven").isEmpty());
        // checkOutKey turns "the air conditioner" into the single keyword "airconditioner".
        assertEquals("airconditioner", voice.checkOutKey("the air conditioner"));
    }
}

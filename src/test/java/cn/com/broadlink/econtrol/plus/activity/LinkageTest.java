/*
 * Drives the app's linkage screens and presenter end to end under Robolectric: each test logs in
 * against a local cloud server, builds a family with a sensor and a scene, then walks the screens
 * as a user would. Screen hops go through next(), which takes the intent the app last started and
 * rebuilds the target screen from a parcel copy of it. Results come back through deliver(), under
 * the request code read by requestCode() right after the click that opened the screen. Results are
 * checked by reading linkages back through the app's own presenter with stored(). The rule tests
 * at the end call the presenter, the editor's result handling and the list adapter directly.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.byText;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.family;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.open;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.room;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.settle;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.startAppWithFamilies;
import static cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSON;
import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkageConditionTimeSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkageConditionTimeSetActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.RMAcParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.SceneSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.LinkageAdapter;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Linkages as a user makes them from the scenes tab: a device attribute that crosses a value runs
 * a scene; the linkage is kept on the app server stand-in (LinkagePaths) and listed on the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkageTest {
    /**
     * Product id shared by the sensor's device record, its product files written in setUp and the
     * devices cacheDevice adds.
     */
    static final String SENSOR_PID = "000000000000000000000000aa270000";
    /**
     * A fresh server is started for each test and stopped in tearDown, so handlers added by one
     * test never reach the next.
     */
    private CloudServer mCloud;
    private HomePageActivity mHome;
    private BLFamilyInfo mFamily;
    private BLModuleInfo mSensor;

    @Before
    public void setUp() throws Exception {
        // The SDK is given an executor that drops every task, so none of its background work runs
        // during the tests.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        // The second server-list entry supplies the license and lid, while the host is pointed at
        // the local server so every app request reaches it.
        BLAppServerInfo entry = manager.serverList(RuntimeEnvironment.getApplication()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        manager.setHost(mCloud.host());
        // A logged-in user with a session is needed before the family and home screens load.
        AppContents.getUserInfo().login("user-link", "link@example.com", "secret1", "Lin", null, null, null,
                "session-link", 1);
        Intent home = startAppWithFamilies("Seaside");
        mFamily = family("Seaside");
        String hallId = room(mFamily, "Hall", "Sensor").getRoomId();
        // The sensor's module id is its room id followed by "-Sensor", so the lookup finds the
        // module that room() created in the Hall.
        mSensor = new BLModuleInfoDao(helper()).queryForId(hallId + "-Sensor");
        // A scene module in the same family with an empty did is what the scene picker lists and
        // the linkage rows name as "Cool down".
        BLModuleInfo scene = new BLModuleInfo();
        scene.setModuleId("scene-cool");
        scene.setFamilyId(mFamily.getFamilyId());
        scene.setName("Cool down");
        scene.setType(BLModuleType.T_SCENE);
        scene.setDid("");
        new BLModuleInfoDao(helper()).createOrUpdate(scene);
        mHome = open(home).get();
        BLDeviceInfo sensor = new BLDeviceInfo();
        sensor.setDid(mSensor.getDid());
        sensor.setName("Sensor");
        sensor.setPid(SENSOR_PID);
        // The device goes into the app's device cache with SENSOR_PID, so the device and parameter
        // pickers can find its product files by that id.
        mHome.mApplication.mBLDeviceManager.insterDeviceList(sensor, mFamily.getFamilyId());
        // the sensor's product files: its web page folder, the profile (temp 0..40 may trigger) and the page's texts
        File page = new File(BLStorageUtils.getH5Folder(SENSOR_PID));
        page.mkdirs();
        // The strings file gives the temp interface its shown name "Temperature", which the list
        // row text in the first test is built from.
        Files.write(new File(BLStorageUtils.uiStringJSPath(SENSOR_PID)).toPath(),
                "var strings = {\"intfs\":{\"temp\":{\"name\":\"Temperature\",\"values\":{}}}};".getBytes(StandardCharsets.UTF_8));
        File scripts = new File(BLStorageUtils.getScriptAbsolutePath(SENSOR_PID)).getParentFile();
        scripts.mkdirs();
        // The profile sits beside the script path under the name "<pid>.profile", and the
        // parameter picker reads the interface ranges from it.
        Files.write(new File(scripts, SENSOR_PID + ".profile").toPath(),
                "{\"srvs\":[\"2.1.1\"],\"suids\":[{\"suid\":\"u\",\"intfs\":{\"temp\":[{\"idx\":1,\"ifttt\":1,\"in\":[2,0,40,1,1]}]}}]}"
                        .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private static DatabaseHelper helper() {
        // Every DAO in these tests shares the helper that OpenHelperManager holds for the
        // application, so they all see the same database as the app.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    private static void click(View view) throws InterruptedException {
        // Main-looper work due within the next second runs before the click, and settle()
        // afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        settle();
    }

    /** The screen the app started last, opened with its intent. */
    private static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // Reading the next started intent also takes it off Robolectric's queue, so each started
        // screen can be fetched only once, in start order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The assert makes a wrong screen fail here by class name instead of failing later inside
        // setup().
        return Robolectric.buildActivity(type, parcelled(intent)).setup();
    }

    /** The intent as another screen gets it on a phone: its extras copied through a parcel. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back forces every extra to be marshalled,
        // so extras that cannot survive that trip fail the same way they would between real
        // screens.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test's class loader, app Parcelable or Serializable extras in the copy could
        // not be resolved when first read.
        copy.setExtrasClassLoader(LinkageTest.class.getClassLoader());
        return copy;
    }

    /** Hands the result the finished screen set to the screen that started it with this request code. */
    private static void deliver(Activity from, Activity to, int requestCode) throws InterruptedException {
        // The result is read only from a finishing screen. The screen must have set a result
        // intent, because the intent is copied through parcelled().
        assertTrue(from.isFinishing());
        // The result code and a parcel copy of the result intent are handed to the starting
        // screen's onActivityResult, as the system would do.
        shadowOf(to).callOnActivityResult(requestCode, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
        settle();
    }

    private static int requestCode(Activity activity) {
        // This is called right after the click that started a screen for a result, so the code can
        // later be handed to deliver().
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    private List<LinkageInfo> stored() {
        // A new presenter reads the family's list each time, so the result shows what was actually
        // kept and not any screen's copy.
        return new BLLinkagePrensenter(mHome).queryLinkageList(mFamily.getFamilyId()).getLinkages();
    }

    private View scenesTab() throws InterruptedException {
        // The scenes tab's layout is clicked and the whole window is returned, so text lookups
        // search everything the tab shows.
        click(mHome.findViewById(R.id.scene_layout));
        return mHome.getWindow().getDecorView();
    }

    private static void saveAndWait(TitleActivity activity) throws InterruptedException {
        // Saving runs through the title bar's right button and finishes the editor only when the
        // save succeeds.
        click(activity.getRightButton());
        // Up to 50 idle rounds are allowed for the save to finish, so a slow save does not fail at
        // once while a failed one still ends.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            HomePageActivityTest.idle(5);
        }
        // When the editor never finishes, the failure message is the latest toast, which carries
        // the app's reason for refusing the save.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), activity.isFinishing());
    }

    /** Event: the sensor's temperature rises above 25, picked as the user does it, back in the editor. */
    private void addTemperatureEvent(AddLinkageByAttrActivity editor) throws InterruptedException {
        click(editor.findViewById(R.id.bt_addevent));
        // The request code has to be taken now, while the device list's start is the latest
        // for-result start.
        int request = requestCode(editor);
        ActivityController<LinkageSelectDevListActivity> devices = next(LinkageSelectDevListActivity.class);
        settle();
        ListView list = HomePageActivityTest.find(devices.get().getWindow().getDecorView(), ListView.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Item 0 is the sensor, the one device in this family's cache with linkable attributes.
        list.performItemClick(null, 0, 0);
        LinkDevParamSelectActivity params = next(LinkDevParamSelectActivity.class).get();
        // Row 0 of the parameter table is the temp interface, the sensor profile's only interface,
        // and clicking it opens the value dialog.
        click(((LinearLayout) params.findViewById(R.id.table_content_layout)).getChildAt(0));
        ListView values = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // Position 25 of the value list is picked, which the first test then finds stored as
        // ref_value 25.
        values.performItemClick(null, 25, 0);
        // Building the transfer screen runs its onCreate, which starts one more screen. That
        // intent is handed back to the device list as a new intent, which makes the list finish
        // with the event as its result.
        next(DevCmdsTransferStationActivity.class);
        Intent relayed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        devices.newIntent(relayed);
        deliver(devices.get(), editor, request);
    }

    /** The cool-down scene chosen in the scene picker. */
    private void chooseScene(AddLinkageByAttrActivity editor) throws InterruptedException {
        click(editor.findViewById(R.id.bt_add_scene));
        int request = requestCode(editor);
        // The scene list holds only the "Cool down" module, so item 0 is that scene.
        SceneSelectActivity scenes = next(SceneSelectActivity.class).get();
        ((ListView) scenes.findViewById(R.id.lv_scene)).performItemClick(null, 0, 0);
        // Leaving by Back is what finishes the picker and sets its result, which deliver() then
        // requires.
        scenes.onBackPressed();
        deliver(scenes, editor, request);
    }

    private AddLinkageByAttrActivity newLinkage(String name) throws InterruptedException {
        // The add entry is found by its shown text on the scenes tab, so the test follows whatever
        // the tab currently shows.
        click(byText(scenesTab(), mHome.getString(R.string.screens_add_linkage)));
        AddLinkageByAttrActivity editor = next(AddLinkageByAttrActivity.class).get();
        ((EditText) editor.findViewById(R.id.et_name)).setText(name);
        return editor;
    }

    @Test
    public void attributeLinkageRunningASceneIsStoredAndListed() throws Exception {
        AddLinkageByAttrActivity editor = newLinkage("Too hot");
        addTemperatureEvent(editor);
        chooseScene(editor);
        saveAndWait(editor);

        List<LinkageInfo> linkages = stored();
        assertEquals(1, linkages.size());
        assertEquals("Too hot", linkages.get(0).getRulename());
        // The module id list holds exactly the chosen scene's id.
        assertEquals(Arrays.asList("scene-cool"), linkages.get(0).getModuleid());
        LinkageDevPropertyInfo event = JSON.parseObject(linkages.get(0).getCharacteristicinfo(),
                LinkageTriggerAttributeInfo.class).getEvents().get(0);
        assertEquals(mSensor.getDid(), event.getIdev_did());
        assertEquals("temp", event.getIkey());
        // The value 25 picked in the dialog comes back as the event's reference value, and the
        // trend is up, shown as "above".
        assertEquals(25, event.getRef_value());
        assertEquals(LinkageDevPropertyInfo.TREND_UP, event.getTrend_type());
        // The sensor has to be in the subscription list as well as in the event.
        assertEquals(mSensor.getDid(), linkages.get(0).getSubscribe().get(0).getDid());

        // A new home screen is built from the same intent so the list is loaded again from storage
        // and not reused from the earlier screen.
        mHome = Robolectric.buildActivity(HomePageActivity.class, mHome.getIntent()).setup().get();
        settle();
        List<String> shown = texts(scenesTab());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Too hot", "Cool down")));
        // The row text joins the device name, the interface name from the strings file, the value
        // and the trend label, for example "Sensor Temperature:25 (up label)".
        assertTrue(shown.toString(), shown.toString().contains("Sensor Temperature:25 (" + mHome.getString(R.string.str_linkage_trigger_up) + ")"));
    }

    /** A range's value list ends at its maximum (the sensor's temp 0..40). */
    @Test
    public void theValueListOfARangeEndsAtItsMaximum() throws Exception {
        // The picker is opened directly with the sensor module and type 1, the same extras shape
        // the device list passes it.
        LinkDevParamSelectActivity params = Robolectric.buildActivity(LinkDevParamSelectActivity.class,
                new Intent(mHome, LinkDevParamSelectActivity.class).putExtra("INTENT_MODEL", mSensor).putExtra("INTENT_TYPE", 1))
                .setup().get();
        click(((LinearLayout) params.findViewById(R.id.table_content_layout)).getChildAt(0));
        ListView values = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // The last adapter item is compared as a string, so the range's upper end must be listed
        // as "40".
        assertEquals("40", values.getAdapter().getItem(values.getAdapter().getCount() - 1));
    }

    /** A linkage as the editor saves it, straight through the app's presenter. */
    private LinkageInfo storeLinkage(String name) {
        // The trigger has one event only: temp of the sensor at 30, with no conditions.
        LinkageTriggerAttributeInfo trigger = new LinkageTriggerAttributeInfo();
        LinkageDevPropertyInfo event = new LinkageDevPropertyInfo();
        event.setIdev_did(mSensor.getDid());
        event.setDevname("Sensor");
        event.setIkey("temp");
        event.setRef_value(30);
        event.setName("Temperature:30");
        trigger.getEvents().add(event);
        LinkageInfo linkage = new LinkageInfo();
        linkage.setRulename(name);
        // Rule type 1 and enable 1 match what the editor saves for a new, switched-on attribute
        // linkage.
        linkage.setRuletype(1);
        linkage.setEnable(1);
        linkage.getModuleid().add("scene-cool");
        linkage.setCharacteristicinfo(JSON.toJSONString(trigger));
        stored(); // as the list does first: it decides where linkages are kept
        assertTrue(new BLLinkagePrensenter(mHome).editLinkage(linkage, mFamily.getFamilyId()).isSuccess());
        // With an empty family list before this call, get(0) is the linkage just written, and it
        // now carries the rule id the server assigned.
        return stored().get(0);
    }

    private ListView linkageList(String name) throws InterruptedException {
        // The home screen is rebuilt so the list shows the linkage that was just stored.
        mHome = Robolectric.buildActivity(HomePageActivity.class, mHome.getIntent()).setup().get();
        settle();
        View row = byText(scenesTab(), name);
        // Parents are walked up from the row's text to the enclosing ListView, so the given name
        // must be shown inside a list on the tab.
        while (!(row instanceof ListView)) {
            row = (View) row.getParent();
        }
        return (ListView) row;
    }

    @Test
    public void aListedLinkageIsEditedAndSwitchedOff() throws Exception {
        String ruleId = storeLinkage("Warm").getRuleid();
        ListView list = linkageList("Warm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first visible child is passed as the clicked view, since the list's click handler
        // may read the row view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddLinkageByAttrActivity editor = next(AddLinkageByAttrActivity.class).get();
        EditText name = (EditText) editor.findViewById(R.id.et_name);
        assertEquals("Warm", name.getText().toString());
        name.setText("Warmer");
        // The enable button flips the stored 1 to 0, which is checked after the save.
        click(editor.findViewById(R.id.btn_enable));
        saveAndWait(editor);

        LinkageInfo linkage = stored().get(0);
        assertEquals(ruleId, linkage.getRuleid());
        assertEquals("Warmer", linkage.getRulename());
        assertEquals(0, linkage.getEnable());
        assertEquals(30, JSON.parseObject(linkage.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class)
                .getEvents().get(0).getRef_value());
        assertEquals(1, stored().size());
    }

    @Test
    public void aListedLinkageIsDeletedAfterTheQuestion() throws Exception {
        storeLinkage("Warm");
        ListView list = linkageList("Warm");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete finishes later, so up to 50 settle rounds are allowed until the stored list
        // is empty.
        for (int i = 0; i < 50 && !stored().isEmpty(); i++) {
            settle();
        }
        assertTrue(stored().isEmpty());
        settle();
        // The check uses the same home screen, so the list must drop the row without being
        // rebuilt.
        assertFalse(texts(mHome.getWindow().getDecorView()).contains("Warm"));
    }

    @Test
    public void timeConditionKeepsTheDaysAndThePeriod() throws Exception {
        AddLinkageByAttrActivity editor = newLinkage("Evenings");
        addTemperatureEvent(editor);
        chooseScene(editor);

        click(editor.findViewById(R.id.bt_addcondition));
        // Item 0 of the condition-type dialog is the time condition, which opens the day screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        int request = requestCode(editor);
        LinkageConditionTimeSetActivity days = next(LinkageConditionTimeSetActivity.class).get();
        View root = days.getWindow().getDecorView();
        // Day checkboxes are found by the locale's short weekday names. The array has Sunday at
        // index 1, so day 1 is names[2] (Monday) and day 5 is names[6] (Friday).
        String[] names = new DateFormatSymbols(days.getResources().getConfiguration().locale).getShortWeekdays();
        for (int day : new int[]{1, 5}) {
            ((CheckBox) byText(root, names[Calendar.SUNDAY + day])).setChecked(true);
        }
        click(byText(root, days.getString(R.string.str_linkage_add_period)));
        // The period screen is started for a result from the day screen, so its request code is
        // read from the day screen and not from the editor.
        int periodRequest = requestCode(days);
        LinkageConditionTimeSelectActivity period = next(LinkageConditionTimeSelectActivity.class).get();
        ((android.widget.TimePicker) period.findViewById(R.id.form_time_view)).setHour(18);
        ((android.widget.TimePicker) period.findViewById(R.id.form_time_view)).setMinute(30);
        ((android.widget.TimePicker) period.findViewById(R.id.to_time_view)).setHour(22);
        ((android.widget.TimePicker) period.findViewById(R.id.to_time_view)).setMinute(0);
        click(period.getRightButton());
        // Results go back innermost first: the period to the day screen, then the day screen's
        // result to the editor, before the editor saves.
        deliver(period, days, periodRequest);
        click(days.getRightButton());
        deliver(days, editor, request);
        saveAndWait(editor);

        LinkageConditionTimeInfo time = JSON.parseObject(stored().get(0).getCharacteristicinfo(),
                LinkageTriggerAttributeInfo.class).getConditionsinfo().getDatetime().get(0);
        assertEquals(Arrays.asList(1, 5), time.getWeekdays());
        // Days are stored as the numbers 1 and 5. The period is stored as "start-end" with
        // seconds, so 18:30 to 22:00 becomes "18:30:00-22:00:00".
        assertEquals(Arrays.asList("18:30:00-22:00:00"), time.getValidperiod());
    }

    @Test
    public void airConditionerParametersReachTheScenePicker() throws Exception {
        BLModuleInfo ac = new BLModuleInfo();
        ac.setModuleId("module-ac");
        ac.setFamilyId(mFamily.getFamilyId());
        ac.setName("Bedroom AC");
        ac.setType(BLModuleType.T_RM_AC);
        // The did is made from the sensor's did by turning each '0' into '1'.
        ac.setDid(mSensor.getDid().replace('0', '1'));
        new BLModuleInfoDao(helper()).createOrUpdate(ac);
        // the scene device picker opened for that one device opens its command picker at once
        Intent pick = new Intent(mHome, SceneSelectDevListActivity.class).putExtra("INTENT_ID", ac.getDid());
        // With INTENT_ID set to one device, building the picker starts the AC command screen at
        // once, which next() then picks up.
        ActivityController<SceneSelectDevListActivity> devices = Robolectric.buildActivity(SceneSelectDevListActivity.class, pick).setup();
        settle();
        RMAcParamSelectActivity acView = next(RMAcParamSelectActivity.class).get();
        click(acView.findViewById(R.id.btn_power));
        // Power takes dialog item 0 and mode takes item 1, and both are read back as 1 in the
        // params.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        click(acView.findViewById(R.id.btn_mode));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        click(acView.findViewById(R.id.btn_temp));
        AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
        // Setting the wheel to 6 and confirming gives the ac_temp of 24 that the assert below
        // expects.
        HomePageActivityTest.find(wheel.getWindow().getDecorView(), NumberPicker.class).setValue(6);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(acView.getRightButton());

        Intent relay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The params travel as a serializable HashMap under INTENT_PARAM. Its values are compared
        // as a list in the order power, mode, temperature.
        HashMap<String, Object> params = (HashMap<String, Object>) relay.getSerializableExtra("INTENT_PARAM");
        assertEquals(Arrays.asList(1, 1, 24), Arrays.asList(params.get("ac_pwr"), params.get("ac_mode"), params.get("ac_temp")));
        // Building the transfer screen with this intent starts the next screen. That intent is
        // passed to the device picker as a new intent, which makes it finish with its result.
        Robolectric.buildActivity(DevCmdsTransferStationActivity.class, relay).setup();
        devices.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(devices.get().isFinishing());
        String command = ((BLModuleDevInfo) shadowOf(devices.get()).getResultIntent().getSerializableExtra("INTENT_OBJECT")).getExtend();
        // The command text names the device as "Bedroom AC:" followed by the switch-on label and
        // includes the ac_temp key.
        assertTrue(command, command.contains("Bedroom AC:" + acView.getString(R.string.str_scene_batch_switch_open)));
        assertTrue(command, command.contains("\"ac_temp\""));
    }

    /* ------------------------------------------------------------------ rules */

    private BLDeviceInfo cacheDevice(String did, String pdid, int type) {
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(did);
        device.setPdid(pdid);
        device.setDeviceType(type);
        device.setName(did.substring(0, 4));
        device.setPid(SENSOR_PID);
        mHome.mApplication.mBLDeviceManager.insterDeviceList(device, mFamily.getFamilyId());
        return device;
    }

    private static Intent picked(LinkageDevPropertyInfo info) {
        // Builds the result intent the device picker sets, with the property under INTENT_OBJECT
        // and an index of -1.
        return new Intent().putExtra("INTENT_INDEX", -1).putExtra("INTENT_OBJECT", info);
    }

    /** The editor's checks (name, then scene, then an event) and the trigger JSON it saves. */
    @Test
    public void editorChecksInOrderAndSavesTheTriggerWithDelayAndSubscriptions() throws Exception {
        AddLinkageByAttrActivity editor = newLinkage("");
        click(editor.getRightButton());
        assertEquals(editor.getString(R.string.err_null_name), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_name)).setText("Night");
        click(editor.getRightButton());
        assertEquals(editor.getString(R.string.str_instance_scen), ShadowToast.getTextOfLatestToast());
        chooseScene(editor);
        click(editor.getRightButton());
        assertEquals(editor.getString(R.string.str_atleast_characteristic), ShadowToast.getTextOfLatestToast());

        // an event of a gateway's sub-device and a "less than" condition, as the device picker returns them
        cacheDevice("a1111111111111111111111111111111", null, 0);
        cacheDevice("b2222222222222222222222222222222", "a1111111111111111111111111111111", 0);
        LinkageDevPropertyInfo event = new LinkageDevPropertyInfo();
        event.setIdev_did("b2222222222222222222222222222222");
        event.setIkey("temp");
        event.setRef_value(20);
        // Request code 1 hands the editor an event and code 2 a condition, as the device picker
        // would return them.
        shadowOf(editor).callOnActivityResult(1, Activity.RESULT_OK, picked(event));
        LinkageDevPropertyInfo condition = new LinkageDevPropertyInfo();
        condition.setIdev_did(mSensor.getDid());
        condition.setIkey("temp");
        condition.setTrend_type(LinkageDevPropertyInfo.TREND_LESS);
        shadowOf(editor).callOnActivityResult(2, Activity.RESULT_OK, picked(condition));
        click(editor.findViewById(R.id.bt_adddelay));
        AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new java.util.ArrayList<>();
        // The wheels are gathered in layout order, so wheel 0 is taken as hours and wheel 1 as
        // minutes, matching the label format checked below.
        collect(delay.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(1);
        wheels.get(1).setValue(30);
        delay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button's work is run on the main looper before the delay label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.str_delay_time, 1, 30),
                ((android.widget.TextView) editor.findViewById(R.id.tv_delay)).getText().toString());
        saveAndWait(editor);

        LinkageInfo linkage = stored().get(0);
        assertEquals(1, linkage.getRuletype());
        // One hour and thirty minutes is 90 minutes, or 90 * 60 * 1000 = 5,400,000 ms.
        assertEquals(90 * 60 * 1000, linkage.getDelay());
        // condition devices first, a sub-device after its gateway, each once
        assertEquals(Arrays.asList(mSensor.getDid(), "a1111111111111111111111111111111", "b2222222222222222222222222222222"),
                Arrays.asList(linkage.getSubscribe().get(0).getDid(), linkage.getSubscribe().get(1).getDid(),
                        linkage.getSubscribe().get(2).getDid()));
        LinkageTriggerAttributeInfo trigger = JSON.parseObject(linkage.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
        assertEquals(20, trigger.getEvents().get(0).getRef_value());
        assertEquals(LinkageDevPropertyInfo.TREND_LESS, trigger.getConditionsinfo().getProperty().get(0).getTrend_type());
    }

    private static void collect(View root, List<NumberPicker> out) {
        // The search is depth first and pre-order, so parents come before children and siblings
        // keep their child order.
        if (root instanceof NumberPicker) {
            out.add((NumberPicker) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            collect(((ViewGroup) root).getChildAt(i), out);
        }
    }

    /**
     * The app server refuses unknown rules; with one gateway that keeps private data (type 10061)
     * and nothing stored anywhere, linkages go to its private list: a rule id is made, an edit
     * replaces its entry, the scenes come back from the stored module info, a delete removes it.
     */
    @Test
    public void presenterRefusesUnknownRulesAndKeepsAGatewaysPrivateList() throws Exception {
        BLLinkagePrensenter presenter = new BLLinkagePrensenter(mHome);
        String family = mFamily.getFamilyId();
        LinkageInfo unknown = new LinkageInfo();
        unknown.setRuleid("rule-none");
        // An edit and a delete of an id the server does not know both report failure and store
        // nothing.
        assertFalse(presenter.editLinkage(unknown, family).isSuccess());
        assertFalse(presenter.deleteLinkage("rule-none", family).isSuccess());

        cacheDevice("c3333333333333333333333333333333", null, 10061);
        try {
            // With the private-data gateway cached, the first query returns null while setting the
            // flag that sends later calls to the private list.
            assertEquals(null, presenter.queryLinkageList(family));
            assertTrue(cn.com.broadlink.econtrol.plus.common.app.BLConstants.isPrivateLinkage);
            LinkageInfo linkage = new LinkageInfo();
            linkage.setRulename("Gate");
            linkage.getModuleid().add("scene-cool");
            String ruleId = presenter.editLinkage(linkage, family).getRuleid();
            // The rule id the private list makes is all digits.
            assertTrue(ruleId, ruleId.matches("\\d+"));
            linkage.setRulename("Gate 2");
            // The second edit reuses the same object, which now carries the new rule id, so it
            // replaces the entry and does not add one.
            assertTrue(presenter.editLinkage(linkage, family).isSuccess());

            List<LinkageInfo> kept = presenter.queryLinkageList(family).getLinkages();
            assertEquals(1, kept.size());
            assertEquals("Gate 2", kept.get(0).getRulename());
            assertEquals(Arrays.asList("scene-cool"), kept.get(0).getModuleid());
            assertTrue(presenter.deleteLinkage(ruleId, family).isSuccess());
            // After the delete the private list reads as null again, the same as before anything
            // was stored.
            assertEquals(null, presenter.queryLinkageList(family));
        } finally {
            cn.com.broadlink.econtrol.plus.common.app.BLConstants.isPrivateLinkage = false;
        }
    }

    /** An edit made while the gateway's private list cannot be read writes nothing over it. */
    @Test
    public void anEditDoesNotOverwriteAPrivateListThatCouldNotBeRead() throws Exception {
        BLLinkagePrensenter presenter = new BLLinkagePrensenter(mHome);
        String family = mFamily.getFamilyId();
        cacheDevice("c3333333333333333333333333333333", null, 10061);
        try {
            // This query switches the presenter to the private list, and the edit after it seeds
            // one entry.
            presenter.queryLinkageList(family);
            LinkageInfo kept = new LinkageInfo();
            kept.setRulename("Gate");
            assertTrue(presenter.editLinkage(kept, family).isSuccess());
            List<String> actions = new java.util.ArrayList<>();
            // From here on the private-data endpoint fails every query with -1 and accepts any
            // other action, while recording each action it gets.
            mCloud.handle("/appsync/group/devprivatedata/privatedata", request -> {
                actions.add(request.param("action"));
                return "query".equals(request.param("action")) ? CloudServer.error(-1, "busy") : CloudServer.ok();
            });
            LinkageInfo edited = new LinkageInfo();
            edited.setRulename("Porch");
            presenter.editLinkage(edited, family);
            // Only the query reached the server, so the edit stopped once the list could not be
            // read and sent no write.
            assertEquals(Arrays.asList("query"), actions);
        } finally {
            cn.com.broadlink.econtrol.plus.common.app.BLConstants.isPrivateLinkage = false;
        }
    }

    private String row(LinkageAdapter adapter, int position, int id) {
        // A new row is built for each call, with a fresh layout as its parent. The result is the
        // text of the given view, or null when that view is not visible.
        View row = adapter.getView(position, null, new LinearLayout(mHome));
        View view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : null;
    }

    /** List rows: scene names (unknown ids skipped), no condition, and periods moved into the phone's zone. */
    @Test
    public void listRowsNameScenesAndShowPeriodsInThePhonesZone() throws Exception {
        LinkageInfo plain = new LinkageInfo();
        plain.setRuletype(1);
        // "gone" matches no stored module, so only "Cool down" is named for this row.
        plain.setModuleid(Arrays.asList("gone", "scene-cool"));
        // An empty events list with no conditions gives the "no condition" text.
        plain.setCharacteristicinfo("{\"events\":[]}");
        LinkageInfo timed = new LinkageInfo();
        timed.setRuletype(1);
        timed.setModuleid(Arrays.asList("gone"));
        LinkageTriggerAttributeInfo trigger = new LinkageTriggerAttributeInfo();
        LinkageConditionTimeInfo time = new LinkageConditionTimeInfo();
        // The period is stored two hours behind the phone's zone, so the row moves it forward by
        // two. 08:00 becomes 10:00, and 23:30 becomes 01:30 past midnight.
        time.setTimezone(BLDateUtils.getCurrentTimeZoneInt() - 2);
        time.getWeekdays().add(1);
        time.getValidperiod().add("08:00:00-23:30:00");
        trigger.getConditionsinfo().setDatetime(new java.util.ArrayList<>(Arrays.asList(time)));
        timed.setCharacteristicinfo(JSON.toJSONString(trigger));
        LinkageAdapter adapter = new LinkageAdapter(mHome, helper(), Arrays.asList(plain, timed));

        assertEquals("Cool down", row(adapter, 0, R.id.tv_action));
        assertEquals(mHome.getString(R.string.str_condition_null), row(adapter, 0, R.id.tv_condition_attri));
        // When none of its scene ids are known, the row shows the "not set" text instead of an
        // action.
        assertEquals(mHome.getString(R.string.str_settings_safety_unsetting), row(adapter, 1, R.id.tv_action));
        assertEquals("10:00-01:30", row(adapter, 1, R.id.time_view));
        // The weekday text is built by the same date helper the adapter uses, so the check does
        // not depend on the locale's day names.
        assertEquals(BLDateUtils.weeksDateString(mHome, Arrays.asList(1)), row(adapter, 1, R.id.week_view));
    }
}

/*
 * Drives GameActivity under Robolectric and checks what it does through log lines, filtered by
 * tag: engine messages, analytics events, SDK calls and loader messages. Every test starts with
 * launch(). launch() nulls the SDK shell's static state, clears the log buffer, builds the
 * activity and waits for the plugin load to answer. This gives each launch a process-like fresh
 * start, while the files dir and preferences persist within a test. setUp resets QuanorixSdk's
 * static purchase answer to UNPAID so that no answer carries over from one test to the next.
 */
package com.bradedex.archero.toutiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.quanorix.DexLoader;
import com.quanorix.Initialization;
import com.quanorix.LoadClass;
import com.quanorix.PluginManager;
import com.quanorix.plugin.QuanorixSdk;
import com.quanorix.util.Constants;
import com.quanorix.util.SpUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The only permission the tests grant, request and answer; the tests expect GameActivity to
     * request it with request code 11.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    private static final String LOAD_FAIL = "SDK plugin failed to load";
    /**
     * The exact analytics init line, which tests look for and count to see when and how often
     * analytics starts.
     */
    private static final String INIT = "init appId=YOUR_TT_APP_ID channel=toutiao_add_active";

    private Application app;
    private File plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Example: with the shown constants this is filesDir/plugin/quanorix_sdk_1.0.0.apk.
        plugin = new File(app.getFilesDir(), Constants.PLUGIN_DIR + "/" + Constants.PLUGIN_FILE_NAME);
        QuanorixSdk.setPayAnswer(QuanorixSdk.UNPAID);
    }

    /** A new start of the app: the SDK shell's singletons reset, GameActivity set up, the plugin load's answer delivered. */
    private ActivityController<GameActivity> launch() throws Exception {
        // Sets every static non-primitive field of these four classes to null, dropping their
        // singletons, the loaded SDK and the listeners, so the next setup loads the plugin from
        // scratch. Primitive fields are skipped because setting one to null throws
        // IllegalArgumentException.
        for (Class<?> c : new Class<?>[]{PluginManager.class, DexLoader.class, LoadClass.class, Initialization.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Cleared before setup so that each launch's checks see only the log lines written from
        // then on.
        ShadowLog.clear();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Polls at most 250 times, 20 ms apart (about 5 s). Each pass runs the main looper's
        // queued tasks, because the load runs on another thread and answers on the main thread.
        // The loop stops when the SDK has logged anything or the load-failure line appears; on
        // timeout it returns anyway and later asserts fail.
        for (int i = 0; i < 250 && logs("QuanorixSdk").isEmpty() && !logs("LogUtils").contains(LOAD_FAIL); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Message texts, in logging order, of every item with this tag since the last clear.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Buys 6 CNY of gems through purchase_. The store-only messages asserted in
     * payAnswersReachStoreAndPurchaseEvents show that this path skips the login that purchase does
     * first.
     */
    private static void buy(GameActivity activity) {
        activity.purchase_("gems_6", "order1", "", 6, "CNY", 1, "role1", "hero", 0, 10, 0, "gems");
    }

    @Test
    public void launchShowsEngineViewAndStartsPluginLoading() throws Exception {
        GameActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine view must be the first child of the activity's content frame.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(logs("LogUtils").contains("start loading plugin"));
    }

    @Test
    public void grantedPhoneStateInitsAnalyticsOnceAcrossRestarts() throws Exception {
        shadowOf(app).grantPermissions(PHONE);
        ActivityController<GameActivity> controller = launch();
        // A full trip to the background and back, followed by a granted answer, must still leave
        // exactly one init line when the permission was granted at start.
        controller.pause().stop().restart().start().resume();
        controller.get().onRequestPermissionsResult(11, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, logs("AppLog").stream().filter(INIT::equals).count());
    }

    @Test
    public void phoneStateRequestThenGrantedOrDeniedAnswer() throws Exception {
        GameActivity activity = launch().get();
        // With the permission not yet granted, launch must request it with code 11 and must not
        // start analytics.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(logs("AppLog").contains(INIT));

        // An empty answer, with no permissions and no results, must not send the user to the app's
        // details settings.
        activity.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(shadowOf(activity).getNextStartedActivity().getAction()));

        // A denial must open this app's details settings through a package: URI and must still
        // leave analytics off.
        activity.onRequestPermissionsResult(11, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(logs("AppLog").contains(INIT));

        activity.onRequestPermissionsResult(11, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(logs("AppLog").contains(INIT));
    }

    @Test
    public void pageResumeAndPauseAreReported() throws Exception {
        ActivityController<GameActivity> controller = launch();
        String page = GameActivity.class.getName();
        // Resume reports the activity's class name as the page, with its String hashCode as the
        // page id.
        assertTrue(logs("AppLog").contains("resume " + page + " " + page.hashCode()));
        controller.pause();
        assertTrue(logs("AppLog").contains("pause"));
    }

    @Test
    public void pluginIsCopiedRecordedAndLoaded() throws Exception {
        // Example: the first launch copies quanorix_sdk_1.0.0.apk into filesDir/plugin, records
        // that name under plugin_file_name, loads the file, and the SDK logs the repeated create
        // call.
        launch();
        assertTrue(plugin.isFile());
        assertEquals(Constants.PLUGIN_FILE_NAME, SpUtils.getString(app, Constants.PLUGIN_NAME_KEY));
        assertTrue(logs("QuanorixSdk").contains("onActivityCreate GameActivity"));
    }

    @Test
    public void olderOrUnparseablePluginIsReplacedNewerIsKept() throws Exception {
        File dir = plugin.getParentFile();
        dir.mkdirs();
        // Both a lower version (0.9.9 below 1.0.0) and a name without the version prefix must
        // count as older: the recorded file is deleted, and the bundled file is copied and
        // recorded in its place.
        for (String recorded : new String[]{Constants.VERSION_PREFIX + "0.9.9" + Constants.VERSION_SUFFIX, "plugin"}) {
            File old = new File(dir, recorded);
            old.createNewFile();
            SpUtils.putString(app, Constants.PLUGIN_NAME_KEY, recorded);
            launch();
            assertFalse(old.exists());
            assertTrue(plugin.isFile());
            assertEquals(Constants.PLUGIN_FILE_NAME, SpUtils.getString(app, Constants.PLUGIN_NAME_KEY));
        }
        plugin.delete();
        // 1.0.10 must rank above 1.0.0 part by part (10 above 0), not as text. So the recorded
        // file is kept, the bundled file is not copied, and the recorded file is the one that
        // loads.
        String newer = Constants.VERSION_PREFIX + "1.0.10" + Constants.VERSION_SUFFIX;
        new File(dir, newer).createNewFile();
        SpUtils.putString(app, Constants.PLUGIN_NAME_KEY, newer);
        launch();
        assertFalse(plugin.exists());
        assertEquals(newer, SpUtils.getString(app, Constants.PLUGIN_NAME_KEY));
        assertTrue(logs("QuanorixSdk").contains("onActivityCreate GameActivity"));
    }

    @Test
    public void failedLoadDeletesFileAnswersGameAndNextStartCopiesAgain() throws Exception {
        plugin.mkdirs(); // a folder where the plugin file goes: the copy and the load fail
        GameActivity activity = launch().get();
        assertTrue(logs("LogUtils").contains(LOAD_FAIL));
        // After the failure, nothing may be left at the plugin path, not even the folder.
        assertFalse(plugin.exists());
        // A second startLoading in the same process must refuse with the already-inited log
        // instead of loading again.
        PluginManager.getInstance(app).startLoading();
        assertTrue(logs("LogUtils").contains("plugin has already been inited!!!"));

        // Before the SDK loads, purchase must end with a failed registration event and send
        // nothing to the engine. login and purchase_ must each send their SDK-not-loaded error, in
        // that order.
        activity.purchase("gems_6", "order1", "", 6, "CNY", 1, "role1", "hero", 0, 10, 0, "gems");
        List<String> events = logs("AppLog");
        assertEquals("register wechat false", events.get(events.size() - 1));
        assertTrue(logs("UnityPlayer").isEmpty());
        activity.login();
        buy(activity);
        assertEquals(Arrays.asList("Channel.OnLoginFailed(SDK not loaded)", "JKStore.onPurchaseFail(SDK not loaded)"), logs("UnityPlayer"));

        // The next fresh start must copy the plugin again and load the SDK.
        launch();
        assertTrue(plugin.isFile());
        assertTrue(logs("QuanorixSdk").contains("onActivityCreate GameActivity"));
    }

    @Test
    public void channelInfoIsReadFromApkEntryNames() throws Exception {
        // Builds a one-entry zip to serve as the app's source file. The part of the entry name
        // after META-INF/ must be split at '=' into a preference key and value; a key with no
        // entry gets nothing stored.
        File apk = new File(app.getFilesDir(), "channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/jinkebatchpack-channel_id=42"));
        }
        // Points the app's source path at the zip so that launch reads the channel entries from
        // it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        launch();
        assertEquals("42", SpUtils.getString(app, "jinkebatchpack-channel_id"));
        assertEquals("", SpUtils.getString(app, "jinkebatchpack-distributor_id"));
    }

    @Test
    public void lifecycleCallsReachTheSdk() throws Exception {
        shadowOf(app).grantPermissions(PHONE);
        ActivityController<GameActivity> controller = launch();
        GameActivity activity = controller.get();
        // Granted here so that the relayed grant list prints as [0], PERMISSION_GRANTED being 0.
        activity.onRequestPermissionsResult(11, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onActivityResult(5, 1, null);
        // Runs every remaining lifecycle step so that each relayed lifecycle name is logged at
        // least once.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        List<String> sdk = logs("QuanorixSdk");
        // Arrays are logged through Arrays.toString, which gives the bracketed permission and
        // grant lists; for onActivityResult only the two codes are logged, not the Intent.
        for (String call : new String[]{"onActivityCreate GameActivity", "onActivityResume", "onActivityRestart",
                "onActivityPause", "onActivityStop", "onActivityDestroy", "onRequestPermissionsResult 11 [" + PHONE[0] + "] [0]",
                "onActivityResult 5 1"}) {
            assertTrue(call, sdk.contains(call));
        }
    }

    @Test
    public void loginSendsSessionAndRegisterEvent() throws Exception {
        launch().get().login();
        // Only the shape of the login result message is checked, a non-empty payload; its content
        // is not.
        assertTrue(logs("UnityPlayer").get(0).matches("Channel\\.OnLoginResult\\(.+\\)"));
        assertTrue(logs("AppLog").contains("register wechat true"));
    }

    @Test
    public void logoutSendsOnLogout() throws Exception {
        GameActivity activity = launch().get();
        activity.login();
        activity.logout();
        // Index 1, because the login result message is sent first.
        assertEquals("Channel.OnLogout()", logs("UnityPlayer").get(1));
    }

    @Test
    public void payAnswersReachStoreAndPurchaseEvents() throws Exception {
        GameActivity activity = launch().get();
        // Unpaid, paid and cancelled answers must map to the store's fail, success and cancel
        // messages. Only fail and success emit purchase events, with isSuccess false and then
        // true, so a cancel adds no event.
        buy(activity);
        QuanorixSdk.setPayAnswer(QuanorixSdk.PAID);
        buy(activity);
        QuanorixSdk.setPayAnswer(QuanorixSdk.CANCELLED);
        buy(activity);
        assertEquals(Arrays.asList("JKStore.onPurchaseFail(order order1 unpaid)", "JKStore.onPurchaseSuccess(order order1 paid)",
                "JKStore.onPurchaseCancel(order order1 cancelled)"), logs("UnityPlayer"));
        List<String> events = logs("AppLog");
        assertEquals(Arrays.asList("purchase gems gems gems_6 x1 wechat ¥6 false", "purchase gems gems gems_6 x1 wechat ¥6 true"),
                events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void purchaseLogsInThenPays() throws Exception {
        // purchase signs in before paying: the login result must be sent first, then the failure
        // message of the unpaid purchase.
        launch().get().purchase("gems_6", "order1", "", 6, "CNY", 1, "role1", "hero", 0, 10, 0, "gems");
        List<String> sent = logs("UnityPlayer");
        assertTrue(sent.get(0).startsWith("Channel.OnLoginResult("));
        assertEquals("JKStore.onPurchaseFail(order order1 unpaid)", sent.get(1));
        assertTrue(logs("AppLog").contains("register wechat true"));
    }
}

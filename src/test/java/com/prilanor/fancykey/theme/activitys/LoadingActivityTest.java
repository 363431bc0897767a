/*
 * Robolectric tests of LoadingActivity's start-up paths: no keyboard installed, which keyboard
 * service gets bound, handing the bundled theme to that service, the service disconnecting,
 * leaving early, and a service that cannot be bound. Static helpers shared with ThemeDownloadTest
 * fake installed packages and enabled input methods, route binds to an in-process
 * OfficialThemeAppService, and pump the main looper while background work finishes.
 */
package com.prilanor.fancykey.theme.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.prilanor.fancykey.theme.R;
import com.prilanor.fancykey.themes.OfficialThemeAppService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    static final String FANCYKEY = "com.prilanor.fancykey";
    static final String SERVICE = "com.prilanor.fancykey.themes.OfficialThemeAppService";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces the whole enabled input method list with one entry per package, so activate() with
     * no arguments clears it.
     */
    static void activate(String... packageNames) {
        List<InputMethodInfo> list = new ArrayList<>();
        for (String packageName : packageNames) {
            list.add(new InputMethodInfo(packageName, packageName + ".Ime", packageName, null));
        }
        shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(list);
    }

    /**
     * Installs and enables the FancyKey package and routes binds to its service component to an
     * in-process OfficialThemeAppService. The service is returned so tests can read the theme
     * files it kept.
     */
    static OfficialThemeAppService standInKeyboard() {
        shadowOf(app().getPackageManager()).addPackage(FANCYKEY);
        activate(FANCYKEY);
        OfficialThemeAppService service = Robolectric.setupService(OfficialThemeAppService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(FANCYKEY, SERVICE), service.onBind(null));
        return service;
    }

    /**
     * Idles the main looper in 30 ms steps, sleeping 5 ms of real time between them so background
     * threads can progress, until the activity finishes or millis of wall time pass. It returns
     * quietly on timeout and leaves the failure to the assertions.
     */
    static void runUntilFinishing(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(5);
        }
    }

    static void assertStartedMainActivity(Activity activity) {
        assertTrue(activity.isFinishing());
        // getNextStartedActivity also removes the intent, so each started activity can be checked
        // this way only once.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutFancyKeyOpensMainActivity() {
        // No keyboard package is installed here, so create alone already logs and starts
        // MainActivity.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).create().get();

        assertEquals("without FancyKey", ShadowLog.getLogsForTag("EventLogger").get(0).msg);
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertStartedMainActivity(activity);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Cinema", ((TextView) main.findViewById(R.id.theme_name_tv)).getText().toString());
    }

    @Test
    public void bindsActivatedKeyboardFirstThenInstalledOne() {
        // First round: FancyKey and the photo keyboard are both installed but only the photo one
        // is enabled, and it is the one that gets bound.
        shadowOf(app().getPackageManager()).addPackage(FANCYKEY);
        shadowOf(app().getPackageManager()).addPackage("com.prilanor.fancykey.myphoto");
        activate("com.prilanor.fancykey.myphoto");
        Robolectric.buildActivity(LoadingActivity.class).create();
        Intent bound = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName("com.prilanor.fancykey.myphoto", SERVICE), bound.getComponent());
        assertEquals("com.prilanor.fancykey.OFFICE_THEME_INSTALL", bound.getAction());

        // Second round: the started services are cleared so the check sees only the new bind, and
        // now only the GIF keyboard is installed and none is enabled.
        shadowOf(app()).clearStartedServices();
        shadowOf(app().getPackageManager()).deletePackage(FANCYKEY);
        shadowOf(app().getPackageManager()).deletePackage("com.prilanor.fancykey.myphoto");
        shadowOf(app().getPackageManager()).addPackage("com.prilanor.fancykey.gifkeyboard");
        activate();
        Robolectric.buildActivity(LoadingActivity.class).create();
        assertEquals(new ComponentName("com.prilanor.fancykey.gifkeyboard", SERVICE), shadowOf(app()).getNextStartedService().getComponent());
    }

    /**
     * Runs at xxhdpi, where the theme expected is the bundled Cinema.zip asset rather than a
     * download, as the byte comparison below checks.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void handsBundledThemeToKeyboardThenOpensMainActivity() throws Exception {
        OfficialThemeAppService keyboard = standInKeyboard();
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Allows up to 10 s of wall time for the theme to pass through the service's pipe.
        runUntilFinishing(controller.get(), 10000);

        assertEquals("100%", ((TextView) controller.get().findViewById(R.id.loading_progress_tv)).getText().toString());
        assertArrayEquals(IOUtils.toByteArray(app().getAssets().open("Cinema.zip")), FileUtils.readFileToByteArray(keyboard.themeFile("Cinema")));
        assertStartedMainActivity(controller.get());
        controller.destroy();
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void finishesWhenServiceDisconnects() throws Exception {
        standInKeyboard();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Simulates the keyboard's service going away: the activity must finish without starting
        // MainActivity.
        shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(FANCYKEY, SERVICE));
        runUntilFinishing(activity, 1000);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void leavingBeforeInstallOpensNothing() throws Exception {
        standInKeyboard();
        // Unbinding then no longer calls onServiceDisconnected, so destroying only unbinds, and
        // the test checks that work still pending afterwards starts nothing.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup().destroy();
        // Real sleep lets background threads run, then 4 s of looper time flushes any delayed
        // callbacks they posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void offersToOpenKeyboardWhenServiceDoesNotAnswer() throws Exception {
        // FancyKey has a launcher activity, but its service is declared unbindable, so the bind
        // never connects.
        ComponentName launcher = new ComponentName(FANCYKEY, FANCYKEY + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(app()).declareComponentUnbindable(new ComponentName(FANCYKEY, SERVICE));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Within 3.5 s the activity is expected to show the dialog while it is still running.
        runUntilFinishing(activity, 3500);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !activity.isFinishing());
        // The positive button must open FancyKey's launcher activity and finish the loading
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests for the keyboard setup wizard that the app's launcher entry opens. Each test
 * first arranges system state: the enabled input method list through the shadow
 * InputMethodManager, the default input method in secure settings, and the default shared
 * preferences. It then launches the wizard and checks which step views are shown, which activity
 * is started next and what is stored. Polling tests advance the main looper's clock so that
 * delayed messages run. Private fields are read by reflection to check the word lists loaded from
 * assets.
 */
package com.peldanor.android.keyboard.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.settings.LoadingScreenActivity;
import com.peldanor.android.keyboard.typing.SuggestionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSetupActivityTest {

    /**
     * THIS_IME names PeldanorKeyboardService in this app's package, and OTHER_IME names a
     * different package, both in the package/class form stored as the default input method.
     */
    private static final String PACKAGE = "com.peldanor.android.keyboard";
    private static final String THIS_IME = PACKAGE + "/.typing.PeldanorKeyboardService";
    private static final String OTHER_IME = "com.example.other/.OtherIme";
    /**
     * The version code the tests expect the wizard to store, so they assume the build's version
     * code is 1.
     */
    private static final int VERSION_CODE = 1;

    /**
     * Robolectric gives each test a fresh application, so preferences start empty and no input
     * methods are enabled unless a test sets them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Each package gets one InputMethodInfo with a made-up service name. Only the package name
     * matters for the comparison in isThisImeEnabled.
     */
    private void setEnabledInputMethods(String... packageNames) {
        List<InputMethodInfo> list = new ArrayList<InputMethodInfo>();
        for (String packageName : packageNames) {
            list.add(new InputMethodInfo(packageName, packageName + ".Ime", "ime", null));
        }
        // Replaces the whole enabled list, so a later call drops the entries of an earlier one.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(list);
    }

    private void setDefaultInputMethod(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
    }

    /** Starts the activity that the manifest's launcher intent resolves to. */
    private ActivityController<KeyboardSetupActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(PACKAGE);
        // Checking the resolved class first makes a test fail if the manifest's launcher entry
        // stops pointing at the wizard.
        assertEquals(KeyboardSetupActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // setup() runs create, start, post-create, resume and visible, so the first render has
        // happened before a test reads any views.
        return Robolectric.buildActivity(KeyboardSetupActivity.class, launcher).setup();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Moves the main looper's clock forward and runs every message due by then, including delayed
     * messages posted by the wizard's polling.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not inherited ones, and
     * bypasses private access.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void freshStartShowsOnlyTheInstallStep() {
        KeyboardSetupActivity activity = launch().get();

        // With nothing enabled and no default set, only the install button shows.
        assertEquals(View.VISIBLE, visibility(activity, R.id.install_keyboard));
        assertEquals(View.GONE, visibility(activity, R.id.install_peldanor_complete));
        assertEquals(View.GONE, visibility(activity, R.id.enable_peldanor_layout));
        assertEquals(View.GONE, visibility(activity, R.id.show_tutorial_layout));
    }

    @Test
    public void enabledKeyboardAsksForDefaultAndRerendersAfterThePicker() {
        // The split yields com.example.other, so both packages are enabled while the other
        // keyboard stays the default: step one is done and step two is pending.
        setEnabledInputMethods(OTHER_IME.split("/")[0], PACKAGE);
        setDefaultInputMethod(OTHER_IME);
        KeyboardSetupActivity activity = launch().get();

        assertEquals(View.VISIBLE, visibility(activity, R.id.install_peldanor_complete));
        assertEquals(View.GONE, visibility(activity, R.id.install_keyboard));
        // The first AppTracker log line records the install step as done.
        assertTrue(ShadowLog.getLogsForTag("AppTracker").get(0).msg.endsWith("Install Keyboard"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_keyboard));
        assertEquals(View.GONE, visibility(activity, R.id.enable_peldanor_complete));

        // The click, the change of default and the window focus gain mimic the system picker
        // closing. The focus callback is what makes the wizard render again.
        activity.findViewById(R.id.enable_keyboard).performClick();
        setDefaultInputMethod(THIS_IME);
        activity.onWindowFocusChanged(true);

        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_peldanor_complete));
        assertEquals(View.GONE, visibility(activity, R.id.enable_keyboard));
    }

    @Test
    public void firstRunStoresVersionAndViewTutorialMarksItSeen() {
        setEnabledInputMethods(PACKAGE);
        setDefaultInputMethod(THIS_IME);
        KeyboardSetupActivity activity = launch().get();

        // With no version stored before, since getInt falls back to 0, the launch stores the
        // current version code.
        assertEquals(VERSION_CODE, prefs.getInt(KeyboardSetupActivity.APP_VERSION, 0));
        assertEquals(View.VISIBLE, visibility(activity, R.id.show_tutorial_layout));

        // Viewing the tutorial both sets APP_TUTORIAL and starts TypingTutorialActivity.
        activity.findViewById(R.id.view_tutorial).performClick();

        assertTrue(prefs.getBoolean(KeyboardSetupActivity.APP_TUTORIAL, false));
        assertEquals(TypingTutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedVersionShowsTutorialAgainEvenWhenSeen() {
        // commit writes synchronously, so the values are in place before launch. The stored
        // version 2 differs from the current 1.
        prefs.edit().putInt(KeyboardSetupActivity.APP_VERSION, VERSION_CODE + 1)
                .putBoolean(KeyboardSetupActivity.APP_TUTORIAL, true).commit();
        setEnabledInputMethods(PACKAGE);
        setDefaultInputMethod(THIS_IME);
        KeyboardSetupActivity activity = launch().get();

        // The stored version is overwritten with the current one, and the tutorial step shows
        // despite the seen flag, without the wizard finishing.
        assertEquals(VERSION_CODE, prefs.getInt(KeyboardSetupActivity.APP_VERSION, 0));
        assertEquals(View.VISIBLE, visibility(activity, R.id.show_tutorial_layout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void returningUserGoesToLoadingScreen() {
        // With a matching version, the tutorial seen, and the keyboard enabled and default, the
        // wizard hands off to LoadingScreenActivity and finishes.
        prefs.edit().putInt(KeyboardSetupActivity.APP_VERSION, VERSION_CODE)
                .putBoolean(KeyboardSetupActivity.APP_TUTORIAL, true).commit();
        setEnabledInputMethods(PACKAGE);
        setDefaultInputMethod(THIS_IME);
        KeyboardSetupActivity activity = launch().get();

        assertEquals(LoadingScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upReturnsFirstUserResult() {
        KeyboardSetupActivity activity = launch().get();

        // The home item must be reported as handled, set RESULT_FIRST_USER and finish the wizard.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeShowsChangesMadeInTheBackground() {
        ActivityController<KeyboardSetupActivity> controller = launch();
        // The changes are made while the activity is stopped, so restart and resume must render
        // from the current state rather than the state at creation.
        controller.pause().stop();
        setEnabledInputMethods(PACKAGE);
        setDefaultInputMethod(OTHER_IME);
        controller.restart().resume();

        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.install_peldanor_complete));
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.enable_keyboard));
    }

    @Test
    public void installOpensSettingsAndPollingBringsWizardBack() {
        KeyboardSetupActivity activity = launch().get();
        activity.findViewById(R.id.install_keyboard).performClick();
        // The install click opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        setEnabledInputMethods(PACKAGE);
        // Once the keyboard is enabled, a poll within 200 ms starts the wizard again.
        idle(200);

        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyboardSetupActivity.class.getName(), back.getComponent().getClassName());
        // Clear-top with single-top brings the existing wizard instance to the front instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        // A further second starts nothing, so polling stops after bringing the wizard back.
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pollingRepeatsUntilEnabledAndStopsOnInstalledRender() {
        ActivityController<KeyboardSetupActivity> controller = launch();
        KeyboardSetupActivity activity = controller.get();
        activity.findViewById(R.id.install_keyboard).performClick();
        // Draining the settings intent leaves the queue holding only what polling starts.
        shadowOf(activity).getNextStartedActivity();

        // While nothing is enabled, a full second of polling starts nothing.
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        setEnabledInputMethods(PACKAGE);
        setDefaultInputMethod(OTHER_IME);
        idle(200);
        assertEquals(KeyboardSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A render that finds the keyboard installed drops a poll still pending.
        activity.findViewById(R.id.install_keyboard).performClick();
        shadowOf(activity).getNextStartedActivity();
        controller.pause().resume();
        // Had the poll started by the second click still been pending, this idle would have
        // started the wizard again.
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startLoadsBothSuggestionListsFromAssets() throws Exception {
        KeyboardSetupActivity activity = launch().get();

        // Both lists must equal the lines of their asset files exactly and in file order.
        assertEquals(Arrays.asList("the", "and", "you", "hello", "thanks", "keyboard"),
                field(field(activity, "suggestionHandler"), "words"));
        assertEquals(Arrays.asList("hola", "gracias", "adios", "teclado", "buenos"),
                field(field(activity, "suggestionHandlerLang"), "words"));
    }

    @Test
    public void unreadableSuggestionFileIsLoggedAndLeavesListEmpty() throws Exception {
        // Opening a missing asset throws IOException, which the constructor catches, so the list
        // stays empty and exactly one error line is logged.
        SuggestionHandler handler = new SuggestionHandler(app, "missing.txt", 0);

        assertEquals(Arrays.asList(), field(handler, "words"));
        assertEquals(1, ShadowLog.getLogsForTag("SuggestionHandler").size());
    }

    @Test
    public void systemPropertyComesFromGetprop() {
        assertEquals("generic", KeyboardSetupActivity.getSystemProperty("ro.product.brand"));
        // An unset property comes back as an empty string rather than null, and the MIUI check is
        // false in this environment.
        assertEquals("", KeyboardSetupActivity.getSystemProperty("ro.miui.ui.version.name"));
        assertFalse(KeyboardSetupActivity.checkIsMiuiRom());
    }
}

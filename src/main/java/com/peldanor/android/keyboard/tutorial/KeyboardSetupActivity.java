/*
 * Setup wizard screen that walks the user through putting this keyboard into the enabled input
 * method list, making it the default input method, and then offering a typing tutorial. Each time
 * the activity resumes, or regains focus after the input method picker, renderSetupWizard reads
 * the live IME state and switches each step row between its action button and its done mark. While
 * the user is in the system input settings, a nested handler checks every 200 ms and relaunches
 * this screen once the keyboard is enabled. The last recorded app version code and a tutorial-seen
 * flag live in default shared preferences; together they decide whether the tutorial row appears
 * or the user goes straight to the loading screen.
 */
package com.peldanor.android.keyboard.tutorial;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;
import com.peldanor.android.keyboard.settings.LoadingScreenActivity;
import com.peldanor.android.keyboard.typing.PeldanorKeyboardService;
import com.peldanor.android.keyboard.typing.SuggestionHandler;
import com.peldanor.android.keyboard.util.AppTracker;
import com.peldanor.android.keyboard.util.LeakGuardHandlerWrapper;
import com.peldanor.android.keyboard.util.MyLg;
import com.peldanor.android.keyboard.util.UncachedInputMethodManagerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class KeyboardSetupActivity extends Activity {

    /**
     * Keys in the default shared preferences: APP_TUTORIAL holds whether the tutorial button was
     * pressed, and APP_VERSION holds the version code recorded when the wizard last showed the
     * tutorial row.
     */
    public static final String APP_TUTORIAL           = "APP_TUTORIAL";
    public static final String APP_VERSION            = "APP_VERSION";

    private static final String LOGTAG = "KeyboardSetupActivity";
    private static final int INSTALL_KEYBOARD_REQUEST_CODE = 747;

    private LinearLayout installPeldanorLayout;
    private Button       installPeldanorButton;
    private ImageView    installPeldanorComplete;

    private LinearLayout enablePeldanorLayout;
    private Button       enablePeldanorButton;
    private ImageView    enablePeldanorComplete;

    private LinearLayout viewTutorialLayout;
    private Button       viewTutorialButton;

    private InputMethodManager inputMethodManager;
    /**
     * Set when the picker dialog is opened. The picker is a system dialog, so dismissing it gives
     * window focus back rather than resuming the activity, and onWindowFocusChanged uses this flag
     * to re-render.
     */
    private boolean mInputMethodPickerShown = false;

    /**
     * Zero means no version has been stored yet (the getInt default), or the package lookup
     * failed.
     */
    private int versionNumber = 0;
    private boolean userOptedOut = false;

    /**
     * Created in onCreate. The install button starts its polling, and renderSetupWizard cancels it
     * once the keyboard appears in the enabled list.
     */
    private SettingsPoolingHandler mHandler;

    private AppTracker mTracker;

    private SuggestionHandler suggestionHandler;
    private SuggestionHandler suggestionHandlerLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = new AppTracker(getApplicationContext());
        setContentView(R.layout.setup);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The handler reaches this activity through its wrapper and checks for a missing owner
        // before every use.
        mHandler = new SettingsPoolingHandler(this, inputMethodManager);

        // Install Peldanor layout and button
        installPeldanorLayout = findViewById(R.id.install_peldanor_layout);
        installPeldanorButton = findViewById(R.id.install_keyboard);
        installPeldanorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeLanguageAndInputSettings();
                // Settings are opened first and polling starts after; the first check runs 200 ms
                // later, while the settings screen is in front.
                mHandler.startPollingImeSettings();
            }
        });
        installPeldanorComplete = findViewById(R.id.install_peldanor_complete);

        // Enable peldaNor
        enablePeldanorLayout = findViewById(R.id.enable_peldanor_layout);
        enablePeldanorButton = findViewById(R.id.enable_keyboard);
        enablePeldanorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // If the service is unavailable, a toast replaces the picker and the flag stays
                // false, so no re-render is triggered.
                if (imm != null) {
                    imm.showInputMethodPicker();
                    mInputMethodPickerShown = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Unable to open Input Method Picker dialog", Toast.LENGTH_LONG).show();
                }
            }
        });
        enablePeldanorComplete = findViewById(R.id.enable_peldanor_complete);

        // Show tutorial
        viewTutorialLayout = findViewById(R.id.show_tutorial_layout);
        viewTutorialButton = findViewById(R.id.view_tutorial);
        viewTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the tutorial launches, so the next render under the
                // same version sends the user to the loading screen.
                setTutorialSeen();
                showTutorialActivity();
            }
        });

        readSharedPreferences();
        // onResume renders the steps; a second render here would send a user who saw the tutorial
        // under an older version straight past the tutorial row that the version change shows.
        initSuggestions();

    }
    private void initSuggestions() {
        // Both handlers are built from file names held in string resources and are recreated with
        // every onCreate.
        suggestionHandler = new SuggestionHandler(getApplicationContext(),
                getString(R.string.eng_suggestion_file), 1);
        suggestionHandlerLang  = new SuggestionHandler(getApplicationContext(),
                getString(R.string.lang_suggestion_file), 0);
    }

    /**
     * Worked through by state: not in the enabled list shows the install button and hides the
     * other two rows. Enabled but not default marks install as done and shows the enable button.
     * Default with a stored version of 0, or one that differs from the current version, stores the
     * current version and shows the tutorial row. For example, stored 0 and current 12 stores 12;
     * on the next resume 12 equals 12, so the user is sent to the loading screen only if the
     * tutorial was seen, and otherwise the tutorial row is left as it was.
     */
    private void renderSetupWizard() {

        if(isKeyboardInstalled()) {
            // Polling is no longer needed once the list contains the keyboard; this also drops
            // messages still queued when the user returns from settings.
            mHandler.cancelPollingImeSettings();

            setInstallPeldanorComplete(true);

            if(!isKeyboardEnabled()){
                setEnablePeldanorComplete(false, true);
                showTutorial(false);
            } else {
                setEnablePeldanorComplete(true, true);
                int versionNumberCurrent = getCurrentAppVersion();

                // If getCurrentAppVersion failed and returned 0, this branch runs on every render,
                // storing 0 and showing the tutorial row each time.
                if(versionNumber == 0 || versionNumberCurrent != versionNumber) {
                    // peldaNor is restarted or Version changed
                    versionNumber = versionNumberCurrent;

                    writeSharedPreferences();
                    // show tutorial step
                    showTutorial(true);
                } else {
                    // peldaNor has been run at least once
                    if (isTutorialSeen() ) {
                        showLoadingActivity();
                    }
                }
            }

        } else {

            setInstallPeldanorComplete(false);
            setEnablePeldanorComplete(false, false);
            showTutorial(false);
        }
    }

    /**
     * Returns the installed package's versionCode, or 0 when the lookup throws.
     */
    private int getCurrentAppVersion() {
        int currentVersion = 0;
        try {
            currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }
        return currentVersion;
    }

    /**
     * The done state hides the button, shrinks the row to its content and shows the check mark;
     * the pending state lets the row fill its parent around the button. The event is logged on
     * every render that finds the step done, not just once.
     */
    private void setInstallPeldanorComplete(boolean isInstalled) {
        if (isInstalled) {
            installPeldanorButton.setVisibility(View.GONE);
            installPeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            installPeldanorComplete.setVisibility(View.VISIBLE);
            mTracker.logKBD_SETUPEvent("Install Keyboard");

        } else {
            installPeldanorComplete.setVisibility(View.GONE);
            installPeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            installPeldanorButton.setVisibility(View.VISIBLE);

        }
        installPeldanorLayout.invalidate();
    }

    /**
     * When isVisible is false the whole row is hidden and isEnabled is ignored.
     */
    private void setEnablePeldanorComplete(boolean isEnabled, boolean isVisible) {
        if(isVisible) {
            enablePeldanorLayout.setVisibility(View.VISIBLE);
            if (isEnabled) {
                enablePeldanorButton.setVisibility(View.GONE);
                enablePeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                enablePeldanorComplete.setVisibility(View.VISIBLE);
                mTracker.logKBD_SETUPEvent("Enable Keyboard");

            } else {
                enablePeldanorComplete.setVisibility(View.GONE);
                enablePeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                enablePeldanorButton.setVisibility(View.VISIBLE);
            }
            enablePeldanorLayout.invalidate();
        } else {
            enablePeldanorLayout.setVisibility(View.GONE);
        }
    }

    private void showTutorial(boolean isEnabled) {
        if (isEnabled) {
            viewTutorialLayout.setVisibility(View.VISIBLE);
        } else {
            viewTutorialLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as any enabled input method's package name equals the package name string
     * resource. A keyboard that is installed but not enabled therefore counts as not installed
     * here.
     */
    private boolean isKeyboardInstalled() {
        InputMethodManager mInputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> keyboards = mInputMethodManager.getEnabledInputMethodList();
        for(InputMethodInfo keyboard : keyboards) {
            if(keyboard.getPackageName().equals(getString(R.string.peldanor_package_name))){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the component stored as the default input method with this app's keyboard service.
     * A value that does not unflatten gives null, which never equals thisIme.
     */
    private boolean isKeyboardEnabled() {
        ComponentName name = ComponentName.unflattenFromString(Settings.Secure.getString(
                getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        ComponentName thisIme = new ComponentName(this,
                PeldanorKeyboardService.class);

        if (thisIme.equals(name)) {
            return true;
        }
        return false;
    }

    private void showTutorialActivity() {
        /*
        * show video tutorial activity
        * */
        Intent intent = new Intent(getApplicationContext(), TypingTutorialActivity.class);
        // CLEAR_TOP removes activities above an existing instance of the target rather than
        // stacking a new copy over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showSettingsActivity() {
        /*
        * show settings activity
        * */
        Intent intent = new Intent(getApplicationContext(), PeldanorKeyboardSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing keeps Back from returning to the wizard.
        finish();
    }

    private void showLoadingActivity() {
        /*
        * show loading screen activity
        * */
        Intent intent = new Intent(getApplicationContext(), LoadingScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here keeps Back from re-running the wizard, which would redirect to this
        // screen again.
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow reports RESULT_FIRST_USER with an empty intent, a code distinct
                // from RESULT_OK and RESULT_CANCELED, so the caller can tell this exit apart.
                setResult(RESULT_FIRST_USER, new Intent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from system settings or the tutorial, so the
        // rows always reflect the current IME state.
        renderSetupWizard();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared before rendering, so later focus changes, such as a toast or dialog
        // closing, do not re-render.
        if (hasFocus && mInputMethodPickerShown) {
            mInputMethodPickerShown = false;
            renderSetupWizard();

        }
    }

    private void readSharedPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing key yields 0, which renderSetupWizard treats as a first run.
        versionNumber = prefs.getInt(APP_VERSION, 0);

    }

    private void writeSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_VERSION, versionNumber);
        // commit writes synchronously, so the stored version is in place before this method
        // returns.
        editor.commit();
    }

    private void setTutorialSeen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(APP_TUTORIAL, true);
        editor.commit();
    }

    private boolean isTutorialSeen() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean(APP_TUTORIAL, false);

    }

    /**
     * Runs only on API 23 and above, and only while overlay permission is missing. On a ROM where
     * checkIsMiuiRom is true it opens that vendor's permission editor with this package as an
     * extra; otherwise it opens the platform overlay settings page for this package's URI.
     */
    private void showOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.canDrawOverlays(this)) {
                MyLg.e(LOGTAG, "ShowOverLay");
                if (checkIsMiuiRom()) {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    startActivity(intent);
                } else {
                    // otherwise, open the overlay permission settings for this app
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }

            }
        }
    }

    public static boolean checkIsMiuiRom(){
        // A null result from an IO failure and an empty result from an unset property both make
        // this false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Runs the getprop shell command for the given name and returns the first line of its output.
     * It returns null if the process cannot start or the read fails, and an empty or null line
     * when the property has no value.
     */
    public static String getSystemProperty(String propName){
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            // The reader uses a 1024-character buffer, which is enough for a single property line.
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("TAG", "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("TAG", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }

    /**
     * Opens the system input method settings, where the user switches this keyboard on.
     */
    void invokeLanguageAndInputSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing wizard instance back to the front
     * instead of creating another one. Its resume then re-renders the steps.
     */
    void invokeSetupWizardOfThisIme() {
        final Intent intent = new Intent();
        intent.setClass(this, KeyboardSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Each message checks, through UncachedInputMethodManagerUtils, whether this IME is enabled.
     * If it is, the handler relaunches the wizard and stops; if not, it queues the next check. The
     * chain ends only on success, a missing owner, or a cancel.
     */
    private static final class SettingsPoolingHandler extends LeakGuardHandlerWrapper<KeyboardSetupActivity> {
        private static final int MSG_POLLING_IME_SETTINGS = 0;
        /**
         * Milliseconds between checks.
         */
        private static final long IME_SETTINGS_POLLING_INTERVAL = 200;
        private final InputMethodManager inputMethodManager;

        public SettingsPoolingHandler(final KeyboardSetupActivity enclosingInstance,
                                      final InputMethodManager imm) {
            super(enclosingInstance);
            inputMethodManager = imm;
        }

        @Override
        public void handleMessage(final Message msg) {
            final KeyboardSetupActivity enclosingInstance = getOwnerInstance();
            // Returning without re-posting ends the polling chain once the activity is gone.
            if (enclosingInstance == null) {
                return;
            }
            switch (msg.what) {
                case MSG_POLLING_IME_SETTINGS:
                    if (UncachedInputMethodManagerUtils.isThisImeEnabled(
                            enclosingInstance, inputMethodManager)) {
                        enclosingInstance.invokeSetupWizardOfThisIme();
                        return;
                    }
                    // Each pass queues exactly one follow-up. Repeated install taps start parallel
                    // chains, all of which cancelPollingImeSettings removes.
                    startPollingImeSettings();
                    break;
            }
        }

        public void startPollingImeSettings() {
            // The message carries only its what code; the handler keeps the manager it needs as a
            // field.
            sendMessageDelayed(obtainMessage(MSG_POLLING_IME_SETTINGS),
                    IME_SETTINGS_POLLING_INTERVAL);
        }

        public void cancelPollingImeSettings() {
            // Removes every queued polling message, whichever chain it belongs to.
            removeMessages(MSG_POLLING_IME_SETTINGS);
        }
    }
}

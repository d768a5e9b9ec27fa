package com.peldanor.android.keyboard.settings;

import android.app.Activity;

/**
 * The loading screen that a returning user is sent to from the setup wizard.
 */
public class LoadingScreenActivity extends Activity {
}

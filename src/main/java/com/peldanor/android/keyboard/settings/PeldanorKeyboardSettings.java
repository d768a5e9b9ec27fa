package com.peldanor.android.keyboard.settings;

import android.app.Activity;

/**
 * The keyboard's settings screen.
 */
public class PeldanorKeyboardSettings extends Activity {
}

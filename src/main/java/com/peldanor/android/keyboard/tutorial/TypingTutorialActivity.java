package com.peldanor.android.keyboard.tutorial;

import android.app.Activity;

/**
 * The typing tutorial that the setup wizard's last step opens.
 */
public class TypingTutorialActivity extends Activity {
}

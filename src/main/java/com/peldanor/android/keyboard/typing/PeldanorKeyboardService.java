package com.peldanor.android.keyboard.typing;

import android.inputmethodservice.InputMethodService;

/**
 * The keyboard's input method service; the setup wizard names it by class.
 */
public class PeldanorKeyboardService extends InputMethodService {
}

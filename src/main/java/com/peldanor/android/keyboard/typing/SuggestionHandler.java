/*
 * Loads a word list from an app asset into an in-memory list when the object is built, one entry
 * per line of the file. The list is private and the class offers no accessor, so the constructor
 * is the only place the list is filled.
 */
package com.peldanor.android.keyboard.typing;

import android.content.Context;

import com.peldanor.android.keyboard.util.MyLg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SuggestionHandler {

    private static final String LOGTAG = "SuggestionHandler";

    private final List<String> words = new ArrayList<String>();

    /**
     * Reads the named asset, one word a line. An unreadable file is logged and leaves the list
     * empty. languageType is 1 for the English list, 0 for the keyboard language's list.
     */
    public SuggestionHandler(Context context, String fileName, int languageType) {
        // Try-with-resources closes the reader, and with it the asset stream, whether reading ends
        // normally or throws. Decoding is fixed to UTF-8 rather than the platform default.
        try (BufferedReader input = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = input.readLine()) != null) {
                // Lines are stored exactly as read, with no trimming, so empty lines and
                // duplicates are kept; readLine has already dropped the line terminator.
                words.add(line);
            }
        } catch (IOException e) {
            // A failure partway through the file keeps the words read before it.
            MyLg.e(LOGTAG, "Unable to read suggestion file " + fileName);
        }
    }
}

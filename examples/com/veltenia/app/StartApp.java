/*
 * Runs the app's launch under Robolectric as one JUnit test and prints what a user would see. main
 * hands the class to JUnitCore so it can run as a plain program. start builds MainActivity through
 * setup, taps the privacy dialog's confirm button when the dialog shows, then reads the WebView
 * back out of the content view and prints its last loaded URL, whether JavaScript is on, and the
 * class behind each named JavaScript interface.
 */
package com.veltenia.app;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here, as the launcher would, and prints what
 * shows: the privacy dialog, then, after "agree" is tapped, the page's address and its plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Exit code 0 when every test passed and 1 otherwise, so a script can check the run.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // MainActivity shows no dialog when agreement is already stored, so nothing is tapped in
        // that case.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.contentTxt)).getText());
            System.out.println("Tapping: " + ((TextView) dialog.findViewById(R.id.confirmBtn)).getText());
            dialog.findViewById(R.id.confirmBtn).performClick();
        }
        // MainActivity makes the WebView itself the content view, so it is child 0 of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript: " + webView.getSettings().getJavaScriptEnabled());
        for (String name : new String[]{"SharedPreferencesPlugin", "JPushPlugin", "TransferPlugin"}) {
            System.out.println("Plugin " + name + ": " + shadowOf(webView).getJavascriptInterface(name).getClass().getName());
        }
    }
}

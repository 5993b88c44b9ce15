/*
 * Exercises MainActivity's start-up through Robolectric: the privacy dialog on first start,
 * loading the page with its three JavaScript plugins and push setup after agreement, and skipping
 * the dialog on later starts. It also covers the two agreement links in the dialog and the pages
 * they open, the push plugin's EventBus registration ending with the activity, and
 * ChangeLoadUrlActivity saving a new address that the next MainActivity loads. Tests that need the
 * dialog left open build the activity directly instead of calling start(), which taps "agree".
 */
package com.veltenia.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.daldetec.jpushlibrary.TSJPushConfig;
import com.veltenia.app.utils.SharedPreferencesUtils;

import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the agreement links and changing the page address. */
public class AppTest extends HostedApp {

    @Test
    public void firstStartAsksThenLoadsThePageWithItsPlugins() {
        // Built directly so the privacy dialog is left open for the test to inspect.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No page is loaded until the user agrees.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        dialog.findViewById(R.id.confirmBtn).performClick();

        WebView webView = webView(activity);
        assertFalse(dialog.isShowing());
        assertEquals("https://app.example/app/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Each plugin is attached under its own class's simple name, the name the page uses to
        // reach it.
        for (String plugin : new String[]{"SharedPreferencesPlugin", "JPushPlugin", "TransferPlugin"}) {
            assertEquals(plugin, shadowOf(webView).getJavascriptInterface(plugin).getClass().getSimpleName());
        }
        assertTrue(TSJPushConfig.isInit());
        assertEquals(R.mipmap.ic_small_notification, TSJPushConfig.getSmallIconId());
        // A non-empty registration id shows that push setup ran after the agreement.
        assertFalse(JPushInterface.getRegistrationID(activity).isEmpty());
    }

    @Test
    public void laterStartSkipsTheDialogAndLoadsTheStoredAddress() {
        start();
        Dialog first = ShadowDialog.getLatestDialog();
        // The first activity is destroyed before the stored address changes, so only the new
        // activity can pick it up.
        controller.pause().stop().destroy();
        SharedPreferencesUtils.getInstance().putString("loadUrl", "https://app.example/other.html", app);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The latest dialog is still the one from the first start, so no new dialog was shown,
        // which means the agreement was remembered.
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals("https://app.example/other.html", shadowOf(webView(again)).getLastLoadedUrl());
    }

    @Test
    public void disagreeClosesTheAppAndAsksAgainNextTime() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping cancel finishes the activity without loading the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog shows again on the next start, so a refusal is not stored as an answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void destroyEndsThePushPlugin() throws Exception {
        start();
        // The test expects the push plugin to be registered on the default EventBus after this
        // call, and unregistered once the activity is destroyed.
        send("JPushPlugin", "getPushParam", "onPush", json());
        Object plugin = shadowOf(webView).getJavascriptInterface("JPushPlugin");
        assertTrue(EventBus.getDefault().isRegistered(plugin));

        controller.pause().stop().destroy();

        assertFalse(EventBus.getDefault().isRegistered(plugin));
    }

    @Test
    public void agreementLinksOpenTheirPagesAndBackCloses() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.contentTxt);
        // The dialog text must hold exactly two clickable spans, each starting at a '《' character.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[][] expected = {
                {"用户服务协议", "https://app.example/app/static/userServiceAgreement.html"},
                {"用户隐私协议", "https://app.example/app/static/privacyProtocol.html"}};
        for (int i = 0; i < 2; i++) {
            assertEquals('《', content.getText().charAt(((Spanned) content.getText()).getSpanStart(links[i])));
            links[i].onClick(content);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
            // The spans open AgreementActivity with type 1 and type 2, in the order they appear in
            // the text, and each type selects the title and URL in expected.
            assertEquals(i + 1, intent.getIntExtra(AgreementActivity.AGREEMENT_TYPE, -1));

            AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
            assertEquals(expected[i][0], ((TextView) page.findViewById(R.id.titleText)).getText());
            assertEquals(expected[i][1], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            // The agreement page sets a white status bar.
            assertEquals(Color.WHITE, page.getWindow().getStatusBarColor());
            page.findViewById(R.id.backBtn).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void changedAddressIsSavedAndLoadedByTheNextStart() {
        start();
        // Stored after start(), so the change screen must show this value in its input field.
        SharedPreferencesUtils.getInstance().putString("loadUrl", "https://app.example/old.html", app);
        ChangeLoadUrlActivity screen = Robolectric.buildActivity(ChangeLoadUrlActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.et_input);
        assertEquals("https://app.example/old.html", input.getText().toString());

        input.setText("https://app.example/new.html");
        screen.findViewById(R.id.btn_sure).performClick();

        assertTrue(screen.isFinishing());
        // Confirming finishes the change screen and starts a MainActivity intent. Building
        // MainActivity from that intent shows the new address is what gets loaded.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://app.example/new.html", shadowOf(webView(main)).getLastLoadedUrl());
    }
}

/*
 * Tests PageLoadPlugin's behaviour in a MainActivity started as the app starts, with the WebView's
 * callbacks invoked by hand through its Robolectric shadow. finishPage drives page loads and exec
 * drives bridge calls. Each test covers one area: script injection after a page finishes, the
 * notice check against a local AdServer named by the lbuilderID preference, the goBackOrReload
 * action, or the shipped nav data. The static fields LBADAlertView.app_expire and
 * PageLoader.adCheckDue outlive a single test, so setUp resets app_expire, and the injection tests
 * clear adCheckDue before finishing a page.
 */
package com.garverio.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;

import com.ak.cn.MainActivity;

import adserver.AdServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 6, each from MainActivity started as the app starts; the WebView's part is played by hand. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadPluginTest {
    /**
     * The same launch URL MainActivityTest expects the activity to load at start.
     */
    private static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    private AdServer adServer;
    private ActivityController<MainActivity> controller;
    private SystemWebView webView;
    private CordovaPreferences preferences;

    @Before
    public void startApp() throws IOException {
        // The expire time is static and one test leaves a future value in it, so it is reset
        // before each start.
        LBADAlertView.app_expire = 0;
        adServer = new AdServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(100);
        preferences = webView.getCordovaWebView().getPreferences();
        // The preference is set once the activity is up and before any page is finished by hand,
        // so it is in place before any notice check can read it.
        preferences.set("lbuilderID", adServer.url());
    }

    @After
    public void stopApp() {
        // A shown notice keeps its worker in Looper.loop(); its queue is run out before Robolectric resets.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        adServer.stop();
    }

    /** What a WebView does after a load: onPageStarted, then onPageFinished on Cordova's own client. */
    private void finishPage(String url) {
        // Cordova's client was installed on the WebView during setup, so these calls reach the
        // plugin's page hooks.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private String asset(String path) throws IOException {
        try (InputStream in = controller.get().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits up to 10 s for what the ad check's worker thread does. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // That is 200 polls of 50 ms, or 10 s; on timeout it returns quietly and the caller's own
        // assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private AlertDialog awaitNotice() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no notice dialog shown", dialog);
        return dialog;
    }

    /** cordova.exec from the page, as it reaches the bridge: gap_init through the prompt, then _cordovaNative. */
    private String exec(String action) throws Exception {
        // The result callback is ignored; only the string the chrome client stores in the prompt
        // result is read back.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt answers with the bridge secret, which exec must be given as its
        // first argument.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, LAUNCH_URL, "", "gap_init:0", prompt);
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        String messages = bridge.exec(Integer.parseInt(prompt.getStringResult()), PageLoadPlugin.PLUGIN_NAME,
                action, "PageLoadPlugin1", "[]");
        // Running the main looper lets work the plugin posted there finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void localPageGetsCordovaJs() {
        // The notice check is switched off so the only script evaluated is the injection.
        PageLoader.adCheckDue = false;
        finishPage(LAUNCH_URL);

        assertEquals("var script = document.createElement('script');"
                        + "script.src=\"file:///android_asset/www/cordova.js\";"
                        + "document.getElementsByTagName('body')[0].appendChild(script);",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void remotePageWithBridgeAccessGetsTheBundleAsDataUrl() throws IOException {
        PageLoader.adCheckDue = false;
        finishPage("https://www.example.com/page.html");

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "script.src=\"data:text/javascript;charset=utf-8;base64,";
        // The base64 text sits between the data URL prefix and the closing quote that comes before
        // document.
        String src = js.substring(js.indexOf(prefix) + prefix.length(), js.indexOf("\";document."));
        // NO_WRAP decodes the text as one unbroken line, with no line breaks.
        String bundle = new String(Base64.decode(src, Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(bundle.startsWith(asset("www/cordova.js")));
        // The bundle is cordova.js followed by cordova_plugins.js.
        assertTrue(bundle.endsWith(asset("www/cordova_plugins.js")));
    }

    @Test
    public void remotePageWithoutBridgeAccessAndInjectionTurnedOffGetNothing() {
        PageLoader.adCheckDue = false;
        finishPage("http://www.example.com/page.html");
        // Null means no script has been evaluated since the activity started, so the http page got
        // no injection.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // With autoInjectJS off, even the local launch page gets nothing.
        preferences.set("autoInjectJS", false);
        finishPage(LAUNCH_URL);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void firstFinishedPageShowsTheDueNotice() throws Exception {
        // Two finished pages still give only the one server query asserted below.
        finishPage(LAUNCH_URL);
        finishPage(LAUNCH_URL);

        AlertDialog dialog = awaitNotice();
        // The check adds fun=judgeAdvert and plc=1 to the base URL's own x=1 query.
        assertEquals(List.of("x=1&fun=judgeAdvert&plc=1"), adServer.queries());
        assertEquals("Notice for placement 1", shadowOf(dialog).getTitle().toString());
        assertEquals("Placement 1 is due.", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The dialog's window runs on a worker thread's own looper, not the main one; the After
        // method drains that looper.
        assertNotEquals(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
    }

    @Test
    public void longMultiByteNoticeArrivesWhole() throws Exception {
        // The text is 10 characters repeated 60 times, so 600 characters, each 3 bytes in UTF-8,
        // which makes 1800 bytes the reply must keep whole.
        String content = "服务已到期，请续费。".repeat(60);
        adServer.answer(0, "到期通知", content, 0);
        finishPage(LAUNCH_URL);

        assertEquals(content, shadowOf(awaitNotice()).getMessage().toString());
    }

    @Test
    public void futureExpireSkipsTheServerUntilItPasses() throws Exception {
        // Expire is in seconds since the epoch; this is one hour ahead.
        long expire = System.currentTimeMillis() / 1000 + 3600;
        adServer.answer(1, "", "", expire);
        finishPage(LAUNCH_URL);
        // The worker copies the reply's expire into the static field, so the test polls it rather
        // than a dialog.
        await(() -> LBADAlertView.app_expire == expire);
        assertEquals(expire, LBADAlertView.app_expire);

        // A full pause and restart cycle followed by another finished page must neither query the
        // server again nor show a notice while expire is in the future.
        controller.pause().stop().restart().start().resume();
        finishPage(LAUNCH_URL);
        Thread.sleep(300);
        assertEquals(1, adServer.queries().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goBackOrReloadGoesBackOrReloadsTheLaunchUrl() throws Exception {
        // With two history entries, the action can step back once.
        shadowOf(webView).pushEntryToHistory(LAUNCH_URL);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/www/second.html");
        exec("goBackOrReload");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        webView.loadUrl("about:blank");
        // After about:blank the action does not go back again; it loads the launch URL.
        exec("goBackOrReload");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(LAUNCH_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherActionsAreRefused() throws Exception {
        // Cordova's reply text for callback id PageLoadPlugin1 carries the Invalid action failure.
        assertTrue(exec("reload").contains("F07 PageLoadPlugin1 sInvalid action"));
    }

    @Test
    public void navDataIsTheShippedDataJson() throws Exception {
        // All whitespace is stripped because the JSONObject prints compactly; this also strips
        // spaces inside string values, so those must match too.
        assertEquals(asset("data.json").replaceAll("\\s", ""),
                LBADAlertView.getNavDataJson(controller.get()).toString());
    }
}

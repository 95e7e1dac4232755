/*
 * Starts MainActivity under Robolectric and checks the result. The Cordova SystemWebView must have
 * PageLoadPlugin registered under its PLUGIN_NAME and must have loaded the launch page from the
 * app's assets. Each resource the app's build provides must also resolve by name in package
 * com.ak.cn to the matching generated R id.
 */
package com.ak.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import com.garverio.cordova.plugins.PageLoadPlugin;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts as Cordova's WebView app with PageLoadPlugin and its launch page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPageLoadPluginAndLoadsTheLaunchPage() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // called loadUrl(launchUrl) before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = activity.findViewById(100);

        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin(PageLoadPlugin.PLUGIN_NAME)
                instanceof PageLoadPlugin);
        // The shadow records the last URL handed to loadUrl, which is the content src from
        // config.xml resolved under the asset www folder.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        Resources resources = activity.getResources();
        // getIdentifier returns 0 for a missing name, so a renamed or dropped resource fails here
        // even though the R constant still compiles.
        assertEquals(R.drawable.screen, resources.getIdentifier("screen", "drawable", "com.ak.cn"));
        assertEquals(R.mipmap.icon, resources.getIdentifier("icon", "mipmap", "com.ak.cn"));
        assertEquals(R.string.app_name, resources.getIdentifier("app_name", "string", "com.ak.cn"));
        assertEquals(R.string.launcher_name, resources.getIdentifier("launcher_name", "string", "com.ak.cn"));
        assertEquals(R.string.activity_name, resources.getIdentifier("activity_name", "string", "com.ak.cn"));
        assertEquals(R.style.KXAPPTheme, resources.getIdentifier("KXAPPTheme", "style", "com.ak.cn"));
        assertEquals(R.xml.config, resources.getIdentifier("config", "xml", "com.ak.cn"));
    }
}

/*
 * Handles a "goBackOrReload" call from JavaScript and reacts to WebView lifecycle messages.
 * execute steps back in history on the UI thread, or reloads the launch address from config.xml
 * when there is nothing to go back to. onMessage hands each finished page's address to a new
 * PageLoader, which injects scripts and may run the alert check. onResume and onStop re-arm that
 * check through the static PageLoader.adCheckDue flag.
 */
package com.garverio.cordova.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PageLoadPlugin extends CordovaPlugin {
    public static final String PLUGIN_NAME = "PageLoadPlugin";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("goBackOrReload")) {
            // WebView calls must run on the UI thread; execute returns true at once, and
            // callbackContext receives no result.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //检测webView是否能进行goBack后退操作
                    if (webView.canGoBack()) {
                        //能进行goBack后退操作
                        webView.backHistory();
                    } else {
                        //不能进行goBack后退操作，则进行重新加载
                        ConfigXmlParser parser = new ConfigXmlParser();
                        // config.xml is parsed again on each reload to read the launch address.
                        parser.parse(cordova.getActivity());

                        String launchUrl = parser.getLaunchUrl();

                        //重新加载
                        webView.loadUrl(launchUrl);
                    }
                }
            });

            return true;
        }

        // Returning false tells Cordova the action is unknown.
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {

        switch (id) {
            case "onPageFinished":
                // cordova js/plugins 注入
                PageLoader pageLoader = new PageLoader(cordova.getActivity());
                pageLoader.onPageFinished(webView, data);
                break;
        }

        // The message is then passed on to the base class handling.
        return super.onMessage(id, data);
    }

    @Override
    public void onResume(boolean multitasking) {
        // Setting adCheckDue lets the next finished page check for the ad dialog again
        // after the app is resumed or stopped.
        PageLoader.adCheckDue = true;
    }

    @Override
    public void onStop() {
        PageLoader.adCheckDue = true;
    }
}

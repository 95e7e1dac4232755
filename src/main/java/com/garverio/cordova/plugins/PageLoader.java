/*
 * Runs after each page load: it may trigger the alert check through LBADAlertView, then injects
 * Cordova's JavaScript when the autoInjectJS preference allows. Local pages get cordova.js by its
 * asset file address. Remote http(s) pages allowed bridge access instead get cordova.js, every .js
 * under www/plugins and cordova_plugins.js, read from assets, concatenated and inlined as a base64
 * data address. Scripts are added by evaluating JavaScript that appends a script element to the
 * body. onPageFinished must run first, because it stores the webView that addScriptNode uses.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;

class PageLoader {
    private CordovaWebView webView;
    private Activity activity;
    private static Pattern REMOTE_URL_REGEX = Pattern.compile("^http(s)?://.*");

    public PageLoader(Activity activity) {
        this.activity = activity;
    }

    public static boolean adCheckDue = true;

    void onPageFinished(CordovaWebView webView, Object data) {

        this.webView = webView;

        if (!(data instanceof String))
            return;

        String url = (String) data;

        // Placement "1" is used when the lbuilderID preference isn't set.
        String lbuilderID = webView.getPreferences().getString("lbuilderID", "1");

        // adCheckDue limits the ad check to one per resume or stop cycle.
        if (adCheckDue) {
            LBADAlertView.judgeAlertADView(lbuilderID, activity);
            adCheckDue = false;
        }


        // 根据首选项判断是否需要对 JS 进行注入
        // 默认为 true
        if (webView.getPreferences().getBoolean("autoInjectJS", true)) {

            if (REMOTE_URL_REGEX.matcher(url).matches()) {

                // 远程
                if (webView.getPluginManager().shouldAllowBridgeAccess(url)) {
                    addCordovaScriptNode();
                }
            } else {
                // 本地

                // cordova.js
                addScriptNode("file:///android_asset/www/cordova.js");
            }
        }
    }

    private void addCordovaScriptNode() {
        List<String> cordovaJSFilePaths = new ArrayList<>();
        // Order matters: cordova.js first, then the plugin files, and cordova_plugins.js last.
        cordovaJSFilePaths.add("www/cordova.js");
        cordovaJSFilePaths.addAll(jsPathsToInject(this.activity.getResources().getAssets(), "www/plugins"));
        cordovaJSFilePaths.add("www/cordova_plugins.js");

        StringBuilder stringBuilder = new StringBuilder();
        for (String path : cordovaJSFilePaths) {
            stringBuilder.append(readFile(this.activity.getResources().getAssets(), path));
        }

        String cordovaJS = stringBuilder.toString();

        // NO_WRAP keeps the base64 on one line, since a line break would split the quoted
        // JavaScript string in addScriptNode.
        String script = "data:text/javascript;charset=utf-8;base64," + Base64.encodeToString(cordovaJS.getBytes(), Base64.NO_WRAP);
        addScriptNode(script);
    }

    private void addScriptNode(String url) {
        // The address goes between double quotes unescaped; base64 data and the asset address
        // contain no double quotes.
        String js = "var script = document.createElement('script');";
        js += "script.src=\"";
        js += url;
        js += "\";";
        // Needs a body element to exist in the loaded page.
        js += "document.getElementsByTagName('body')[0].appendChild(script);";
        this.webView.getEngine().evaluateJavascript(js, null);
    }


    /**
     * 递归获取指定目录下所有 .js 文件的路径列表
     *
     * @param assetManager 资源管理器
     * @param path         目录路径
     * @return .js 文件路径列表
     */
    private List<String> jsPathsToInject(AssetManager assetManager, String path) {
        List<String> js_paths = new ArrayList<>();
        try {
            String[] fileNames = assetManager.list(path);
            for (String filename : fileNames) {
                // Any entry not ending in .js is treated as a directory and searched; listing a
                // plain file gives an empty array, so it adds nothing.
                String currentPath = path + File.separator + filename;
                if (currentPath.endsWith(".js")) {
                    js_paths.add(currentPath);
                } else {
                    List<String> filePaths = jsPathsToInject(assetManager, currentPath);
                    if (!filePaths.isEmpty()) {
                        js_paths.addAll(filePaths);
                    }
                }

            }

            return js_paths;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a listing error, the paths gathered so far are returned.
        return js_paths;
    }

    /**
     * 读取指定资源文件
     *
     * @param assetManager 资源管理器
     * @param filePath     文件路径
     * @return 文件内容
     */
    private String readFile(AssetManager assetManager, String filePath) {
        StringBuilder strBuffer = new StringBuilder();

        BufferedReader reader = null;
        try {
            InputStream is = assetManager.open(filePath);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
                // Each line gets "\n", so the last line of one file never runs into the first line
                // of the next when concatenated.
                strBuffer.append("\n");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On a read error the content read so far is returned, possibly empty.
        return strBuffer.toString();
    }
}

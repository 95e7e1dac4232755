/*
 * Decides whether to fetch a server-supplied alert and show it, using an expiry time cached in a
 * static field. judgeAlertADView skips the network while the cached expiry (seconds since the
 * epoch) is still ahead of now. Otherwise a background thread builds the request address with
 * getNavURL and reads the body with getUrlResponse. It parses the body as JSON, shows the dialog
 * when code is 0 and stores a positive expire value. compare_date and timeToDate turn the cached
 * seconds into a Date and compare it with the current time, and getNavDataJson separately reads
 * the bundled data.json asset.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app_expire is static, so every call in the process shares it; it stays 0 until a response
 * carries a positive expire, so the first check always contacts the server.
 */
public class LBADAlertView {

    //定义有效期
    public static long app_expire = 0;

    //判断当前时间是否大于有效期，大于则说明服务已过期，需要显示弹窗
    public static int compare_date(Date date) {

        // Returns -1 when now is past date, 1 when before, and 0 when the millisecond values are
        // equal.
        Date now = new Date();

        int result = 0;

        try {

            // Both sides are epoch milliseconds, e.g. timeToDate(1000) gives 1,000,000 ms,
            // compared with the current clock.
            if (now.getTime() > date.getTime()) {
                System.out.println("服务已过期");
                result = -1;
            } else if (now.getTime() < date.getTime()) {
                System.out.println("服务ing");
                result = 1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }


    //获取项目导航内容试图的json数据格式
    public static JSONObject getNavDataJson(Activity activity) {

        // Returns null when the asset is missing, unreadable or not valid JSON, because every
        // exception is caught and only printed.
        JSONObject jsonObject = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(activity.getAssets().open("data.json"), "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder text = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with no separator before
            // parsing.
            while ((line = bufReader.readLine()) != null)
                text.append(line);

            bufReader.close();
            inputReader.close();
            jsonObject = new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    //取得服务器url
    public static String getNavURL(String navPlacement) {

        // By default the placement is appended as plc, e.g. "7" gives a query ending in plc=7.
        String pathURL = "https://api.adserver.example/app/server.php?fun=judgeAdvert&plc=" + navPlacement;
        // A value starting with "http" is taken as a whole base address; the parameters are joined
        // with "&", so it must already carry a query string, and plc is then fixed to 1.
        if (navPlacement.startsWith("http")) {
            pathURL = navPlacement + "&fun=judgeAdvert&plc=1";
        }

        return pathURL;
    }


    /**
     * Returns the body as text, or null when the address is malformed or the connection can't be
     * opened; a read error after opening propagates as IOException.
     */
    public static String getUrlResponse(String urlPath) throws IOException, JSONException {

        URL url = null;

        try {

            url = new URL(urlPath);

        } catch (MalformedURLException e) {

            Log.e("SystemWebViewEngine", "网络错误：MalformedURLException");
            return null;

        }

        InputStream in = null;

        try {

            in = url.openConnection().getInputStream();

        } catch (IOException e) {

            //没有网络连接等等
            return null;
        }

        byte[] buffer = new byte[1024];

        int len = -1;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        while ((len = in.read(buffer)) != -1) {

            // The bytes are gathered first and decoded once, with the platform charset, so a
            // multi-byte character split across chunks stays whole.
            bytes.write(buffer, 0, len);

        }

        in.close();

        // toString decodes the gathered bytes with the platform default charset.
        return bytes.toString();
    }


    //判断是否显示AlertView对话框
    public static void judgeAlertADView(final String lbuilderID, final Activity activity) {

        // With an expiry cached and still in the future (compare_date returns 1), no request is
        // made; a past or exactly equal time falls through to a new request.
        if (app_expire > 0) {
            //说明已经请求过服务器，此时可以判断当前时间是否过期，过期显示，没有过期无需再次请求服务器
            if (compare_date(timeToDate(app_expire)) == 1) {
                //当前服务还在使用中
                return;
            }
        }

        // 创建线程
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network call runs on a new thread, because Android rejects
                            // network I/O on the main thread.
                            String response = getUrlResponse(getNavURL(lbuilderID));

                            if (response != null) {
                                JSONObject jsonobj = new JSONObject(response);

                                int result = jsonobj.getInt("code");

                                if (result == 0) {
                                    showADAlertView(jsonobj.getString("title"), jsonobj.getString("content"), activity);
                                }

                                // Only a positive expire replaces the cache, so 0 or a negative
                                // value keeps the previous one.
                                if (jsonobj.getLong("expire") > 0) {
                                    app_expire = jsonobj.getLong("expire");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    //显示广告弹窗
    public static void showADAlertView(String title, String content, final Activity activity) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(content);
        // The listener is empty; the button just closes the dialog.
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {


            }
        });

        // This runs on the fresh thread from judgeAlertADView, which has no looper yet; prepare
        // gives it one so the dialog can be built here, and loop then blocks the thread to process
        // the dialog's messages.
        Looper.prepare();
        final AlertDialog alertDialog = dialog.create();
        // The dialog can't be dismissed by tapping outside it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Looper.loop();
    }

    public static Date timeToDate(long second) {

        // The formatted text is used only for the log line below.
        String times = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(second * 1000));

        System.out.println("10位数的时间戳（秒）--->Date:" + times);

        // The argument is seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects.
        return new Date(second * 1000);

    }
}

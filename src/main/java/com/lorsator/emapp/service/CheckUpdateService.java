/*
 * Fetches an XML update manifest over HTTP on the IntentService worker thread and reads its
 * newVersion, description and apkurl elements into an ApkInfo. It then compares that version with
 * the installed version name, one dot-separated segment at a time. The outcome is always broadcast
 * with action com.meltato.check.update, carrying the boolean result and the ApkInfo. If the
 * request or the parse fails, the result is false and the ApkInfo holds whatever fields were read
 * before the error.
 */
package com.lorsator.emapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Xml;

import androidx.annotation.Nullable;

import com.lorsator.emapp.po.ApkInfo;

import app.util.ApiUrls;
import app.util.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class CheckUpdateService extends IntentService {
    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Stays false unless a remote segment is numerically larger or the two versions have
        // different segment counts.
        boolean updateAvailable = false;
        ApkInfo apkInfo = new ApkInfo();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ApiUrls.CHECK_UPDATE_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            // getInputStream throws on an HTTP error status, which lands in the catch and leaves
            // the result false.
            InputStream is = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // nextText returns the element's text and moves the parser to its end tag;
                        // tags with any other name are ignored.
                        if ("newVersion".equals(parser.getName())) {
                            apkInfo.setVersion(parser.nextText());
                        } else if ("description".equals(parser.getName())) {
                            apkInfo.setDescription(parser.nextText());
                        } else if ("apkurl".equals(parser.getName())) {
                            apkInfo.setApkurl(parser.nextText());
                        }
                        break;
                }
                eventType=parser.next();
            }
            // A missing or empty newVersion skips the comparison entirely, so the broadcast
            // reports no update.
            if (apkInfo.getVersion() != null && !apkInfo.getVersion().equals("")) {
                String newVersion = apkInfo.getVersion();
                String[] newVersionParts = newVersion.split("\\.");
                String localVersion = AppUtils.getVersionName(getApplicationContext());
                String[] localVersionParts = localVersion.split("\\.");
                // The first unequal segment decides. For local 1.2.9 and remote 1.10.0, "2"
                // differs from "10" and 2 < 10, so an update is reported; remote 1.1.9 against
                // local 1.2.0 stops at the same segment with false.
                if (newVersionParts.length == localVersionParts.length) {
                    for(int i = 0; i < localVersionParts.length; i++) {
                        if (!localVersionParts[i].equals(newVersionParts[i])) {
                            // A non-numeric segment makes parseFloat throw NumberFormatException,
                            // which is caught below and leaves the result false.
                            float localVersionFloat = Float.parseFloat(localVersionParts[i]);
                            float newVersionFloat = Float.parseFloat(newVersionParts[i]);
                            if (localVersionFloat < newVersionFloat) {
                                 updateAvailable = true;
                            }
                            break;
                        }
                    }
                } else {
                    // 版本号段数不同时也视为有新版本
                    updateAvailable = true;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        Intent sendIntent = new Intent("com.meltato.check.update");
        sendIntent.putExtra("checkUpdateResult", updateAvailable);
        sendIntent.putExtra("checkUpdateAppInfo", apkInfo);
        getApplicationContext().sendBroadcast(sendIntent);

    }

}

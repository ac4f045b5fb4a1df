// Stand-in for the ad SDK's HTTP request: a GET over HttpURLConnection, run where it is executed.
package com.android.network;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class Request implements Runnable {
    private final String url;

    public Request(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                onSuccess(conn);
            } else {
                onFailure(code, conn.getResponseMessage());
            }
        } catch (Exception e) {
            onFailure(-1, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public abstract void onSuccess(HttpURLConnection conn) throws Exception;

    public void onFailure(int code, String message) {
        Log.w("Request", url + " failed: " + code + " " + message);
    }
}

package com.uzmap.pkg.uzcore;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's page (a host program, not served anywhere): it sits on its
 * activity and hands each JS callback to the page's script, here a {@link Callback}.
 */
public class UZWebView {
    public interface Callback {
        void onCallback(JSONObject ret, JSONObject err);
    }

    private final Activity activity;
    private final Callback script;

    public UZWebView(Activity activity, Callback script) {
        this.activity = activity;
        this.script = script;
    }

    public Activity getContext() {
        return activity;
    }

    public void callback(JSONObject ret, JSONObject err) {
        script.onCallback(ret, err);
    }
}

package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the APICloud engine's base of native modules: a module lives on one page, and
 * the results of the activities it starts come back to its onActivityResult.
 */
public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.getContext();
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((EntranceActivity) context()).startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the engine when the module's page closes. */
    public void onClean() {
    }
}

package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's record of one JS call to a module: its params, and the
 * page callback that success and error answer.
 */
public class UZModuleContext {
    private final UZWebView page;
    private final JSONObject params;

    public UZModuleContext(UZWebView page, JSONObject params) {
        this.page = page;
        this.params = params;
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        page.callback(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        page.callback(ret, err);
    }
}

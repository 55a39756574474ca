package com.uzmap.pkg;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

/**
 * Stand-in for the APICloud engine's main screen: it holds the page (the engine's web view, left
 * out here), receives WeChat's hand-overs and hands activity results to the module that asked.
 */
public class EntranceActivity extends Activity {
    private UZModule resultTo;

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        resultTo = module;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultTo != null) {
            resultTo.onActivityResult(requestCode, resultCode, data);
        }
    }
}

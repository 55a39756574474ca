package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/** Stand-in for the APICloud engine's WeChat module: the page's mini-program listener. */
public class UzWx {
    public static UZModuleContext miniToApp;
}

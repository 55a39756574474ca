/*
 * Reports to the calling script whether the device has a GPS provider and whether it is switched
 * on, and can keep reporting each time the location-provider setting changes. addGpsListener
 * stores the callback context that every later report uses, fetches the LocationManager once and
 * registers at most one settings observer. removeGpsListener and onClean unregister that observer.
 * Every report goes through opencallback as {status, isGpsOn}, with the callback kept open so
 * repeat reports reach the same script.
 */
package com.dorrobex.gpsListener;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsListener extends UZModule {

    /**
     * Set just before the observer is registered and cleared after removal; the null check in
     * addGpsListener keeps a second call from registering a duplicate.
     */
    private ContentObserver mGpsMonitor;
    /**
     * Callback context of the latest addGpsListener call; observer reports go to whichever context
     * is stored here when they fire, so a new call redirects them.
     */
    private UZModuleContext uzContext;
    private LocationManager locationManager;

    public GpsListener(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_addGpsListener(UZModuleContext moduleContext) {
        this.uzContext = moduleContext;
        // Defaults to false, which gives a single report without watching for changes.
        boolean isAdd = moduleContext.optBoolean("addGpsChange", false);

        if (locationManager == null) {
            locationManager = (LocationManager) context().getSystemService( Context.LOCATION_SERVICE );
        }
        // A device without a GPS provider gets {status:false, isGpsOn:false} and no observer.
        if (isGps()) {
            boolean isOpen = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            opencallback(true, isOpen);
            if (isAdd == true) {
                // 添加监听器
                if (mGpsMonitor == null) {
                    // With a null Handler, onChange runs on the thread that delivers the change
                    // instead of being posted to a looper.
                    mGpsMonitor = new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            super.onChange(selfChange);

                            boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
                            opencallback(true, enabled);
                        }
                    };

                    // notifyForDescendants is false, so only changes to this exact setting URI
                    // trigger onChange.
                    context().getContentResolver().registerContentObserver(
                            Settings.Secure.getUriFor( Settings.Secure.LOCATION_PROVIDERS_ALLOWED ),
                            false, mGpsMonitor );
                }

            }
        }else {
            opencallback(false, false);
        }
    }

    public void jsmethod_openGpsSetting(UZModuleContext moduleContext) {
        // The settings screen lets the user toggle location; nothing is reported from here, but a
        // registered observer sees the change.
        locationManager = (LocationManager) context().getSystemService( Context.LOCATION_SERVICE );
        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public void jsmethod_removeGpsListener(UZModuleContext moduleContext) {
        if (mGpsMonitor != null) {
            context().getContentResolver().unregisterContentObserver(mGpsMonitor);
        }
        mGpsMonitor = null;
    }

    @Override
    public void onClean() {
        // The page closed: its observer goes, so no report reaches a dead page.
        jsmethod_removeGpsListener(null);
    }

    private void opencallback(boolean status, boolean isGpsOn){
        JSONObject JSon = new JSONObject();

        try {
            JSon.put( "status", status );
            JSon.put( "isGpsOn", isGpsOn );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The false flag keeps the callback alive so the same context can take further reports.
        uzContext.success( JSon, false );
    }

    /** 判断Gps是否可用 */
    public boolean isGps() {
        // True when the provider exists, whether it is enabled or not; it needs locationManager
        // already set by addGpsListener or openGpsSetting.
        return locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER );
    }

}

/*
 * Runs a line-based script against the app inside Robolectric and records what can be observed:
 * page callbacks, started activities, broadcasts and alert dialogs. play builds an Example, and
 * start opens the entrance activity and its page. Each step then calls a module method by
 * reflection, feeds a camera result, switches the GPS provider, closes the modules or delivers a
 * WeChat hand-over. After every step, report drains only what is new since the previous step, so
 * each event is printed once and in order, to stdout and to out. Module instances, the last
 * started intent and the printed counts are shared by all steps of one Example.
 */
package com.g316522678.jnh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.dorrobex.gpsListener.GpsListener;
import com.fenvotra.orcidcard.CardCamera;
import com.g316522678.jnh.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.wildma.idcardcamera.camera.CameraActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the APICloud engine, the camera, the GPS switch and the WeChat app on a
 * script (-Dscript=file, one step a line; see README) and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The JS module names a call step may use; the part before the dot must be one of these keys.
     */
    private static final Map<String, Class<? extends UZModule>> MODULES =
            Map.of("CardCamera", CardCamera.class, "GpsListener", GpsListener.class);

    /**
     * Every printed line in order; play returns this list and the tests compare it.
     */
    public final List<String> out = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per module name, created on its first call and reused, so listeners it
     * registered survive later steps; close empties it.
     */
    private final Map<String, UZModule> modules = new HashMap<>();
    private EntranceActivity activity;
    private UZWebView page;
    /**
     * The intent of the last started activity that report printed; a camera step builds
     * CameraActivity from it, so a module must have started the camera earlier.
     */
    private Intent lastStarted;
    /**
     * How many broadcasts and dialogs report has already printed; Robolectric's lists only grow,
     * so report prints from these indexes on.
     */
    private int broadcasts, dialogs;

    @Test
    public void run() throws Exception {
        // The script path comes from the script system property; blank lines are dropped and the
        // rest are trimmed before they run as steps.
        play(Files.readAllLines(Paths.get(System.getProperty("script"))).stream()
                .filter(line -> !line.isBlank()).map(String::trim).toArray(String[]::new));
    }

    /** Runs the steps on a new page and returns what they printed. */
    public static List<String> play(String... steps) throws Exception {
        Example example = new Example().start();
        for (String step : steps) {
            example.step(step);
        }
        return example.out;
    }

    /**
     * Must run before any step: it creates the activity that receives results and the page whose
     * callbacks print as "callback ret=... err=...". It also points UzWx.miniToApp at this page,
     * so anything answered through it prints here as well.
     */
    public Example start() {
        activity = Robolectric.setupActivity(EntranceActivity.class);
        page = new UZWebView(activity, (ret, err) -> print("callback ret=" + ret + " err=" + err));
        UzWx.miniToApp = new UZModuleContext(page, new JSONObject());
        return this;
    }

    public void step(String line) throws Exception {
        // A step is a word plus an optional argument split at the first space; a missing argument
        // reads as {}.
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "{}";
        if (words[0].equals("camera")) {
            // CameraActivity reads the property in onCreate, so it is set before setup and cleared
            // right after; with cancel it stays unset and the camera finishes with
            // RESULT_CANCELED.
            if (!arg.equals("cancel")) {
                System.setProperty("idcardcamera.picture", arg);
            }
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, lastStarted).setup().get();
            System.clearProperty("idcardcamera.picture");
            // Hands the camera's result to the entrance activity for the request lastStarted made,
            // which passes it on to the module that asked. For example, a front call followed by
            // "camera front.png" means take_type 1, so the camera saves idCard_front.jpg and
            // returns result 18 with image_path.
            shadowOf(activity).receiveResult(lastStarted, shadowOf(camera).getResultCode(),
                    shadowOf(camera).getResultIntent());
        } else if (words[0].equals("gps")) {
            // "gps none" removes the GPS provider, and any other argument enables it only when
            // that argument is exactly on; afterwards the broadcast count moves past everything
            // sent so far.
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            if (arg.equals("none")) {
                shadowOf(manager).removeProvider(LocationManager.GPS_PROVIDER);
            } else {
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, arg.equals("on"));
            }
            broadcasts = shadowOf(app).getBroadcastIntents().size(); // the system's, not the app's
        } else if (words[0].equals("close")) {
            // Mimics the page closing: each module gets onClean, and the next call to a module
            // builds a fresh instance.
            modules.values().forEach(UZModule::onClean);
            modules.clear();
        } else if (words[0].equals("wx")) {
            String[] sent = arg.split(" ", 2);
            // A step such as wx SendAuth.Resp {"code":"C1"} opens WXEntryActivity with the intent
            // wxIntent builds; setup runs its creation and resume.
            Robolectric.buildActivity(WXEntryActivity.class, wxIntent(sent[0], sent.length > 1 ? sent[1] : "{}")).setup();
        } else {
            // GpsListener.addGpsListener {...} splits into module GpsListener and method
            // addGpsListener, which runs as jsmethod_addGpsListener with a new context whose
            // params are the JSON argument; the step's first word needs a dot.
            String[] call = words[0].split("\\.");
            if (!modules.containsKey(call[0])) {
                modules.put(call[0], MODULES.get(call[0]).getConstructor(UZWebView.class).newInstance(page));
            }
            UZModule module = modules.get(call[0]);
            module.getClass().getMethod("jsmethod_" + call[1], UZModuleContext.class)
                    .invoke(module, new UZModuleContext(page, new JSONObject(arg)));
        }
        // Runs after every kind of step, so each printed event belongs to the step that caused it.
        report();
    }

    /** The intent WeChat opens WXEntryActivity with, carrying the SDK request or response named. */
    public Intent wxIntent(String type, String fields) throws Exception {
        JSONObject json = new JSONObject(fields);
        if (type.equals("SubscribeMessage.Resp")) {
            // WeChat hands this response over in a show-message request's messageExt
            Uri.Builder ext = Uri.parse("weixin://subscribemessage?wx_internal_resptype=subscribemessage").buildUpon();
            Map<String, String> names = Map.of("errCode", "ret", "openId", "openid", "templateID", "template_id");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ext.appendQueryParameter(names.getOrDefault(key, key), json.getString(key));
            }
            type = "ShowMessageFromWX.Req";
            json = new JSONObject().put("messageExt", ext.toString());
        }
        Object message = null;
        // The type names a nested SDK class, so SendAuth.Resp becomes SendAuth$Resp; it is looked
        // up in modelmsg, modelbiz and modelbase in that order, and the first match is built with
        // its no-argument constructor.
        for (String kind : new String[] {"modelmsg", "modelbiz", "modelbase"}) {
            try {
                message = Class.forName("com.tencent.mm.opensdk." + kind + "." + type.replace('.', '$'))
                        .getConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // another package of the SDK
            }
        }
        List<Object> targets = new ArrayList<>(List.of(message));
        // A show-message request gets a media message wrapping an app-extend object, so fields the
        // request lacks can land on either of those.
        if (message instanceof ShowMessageFromWX.Req) {
            WXMediaMessage media = new WXMediaMessage(new WXAppExtendObject());
            ((ShowMessageFromWX.Req) message).message = media;
            targets.addAll(List.of(media, media.mediaObject));
        }
        // Each JSON field is set on the first target that declares a public field of that name,
        // and is dropped if none does; numbers arrive as Integer, and Field.set unboxes them into
        // int fields.
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            for (Object target : targets) {
                try {
                    target.getClass().getField(name).set(target, json.get(name));
                    break;
                } catch (NoSuchFieldException e) {
                    // a field of the message or its media object
                }
            }
        }
        Bundle bundle = new Bundle();
        // toBundle writes the message into the extras, and the token key plus an Args aimed at
        // this app's package complete the hand-over.
        message.getClass().getMethod("toBundle", Bundle.class).invoke(message, bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.launchMode = 1;
        MMessageActV2.send(app, args);
        // Takes the intent that send started off Robolectric's queue, so report never prints it
        // and lastStarted is left as it was.
        return shadowOf(app).getNextStartedActivity();
    }

    private void report() throws JSONException {
        // Pops each newly started intent, and the loop's update makes the last one lastStarted; an
        // intent without a component, such as an opened settings screen, prints its action
        // instead.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; lastStarted = started) {
            print("started " + (started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction()) + " " + extras(started));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            print("broadcast " + sent.get(broadcasts).getAction() + " " + extras(sent.get(broadcasts)));
        }
        // Every shown dialog is cast to AlertDialog, and its trimmed title gives lines such as
        // "dialog EXTrans dict Copy ERROR! ...".
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            ShadowAlertDialog dialog = shadowOf((AlertDialog) shown.get(dialogs));
            print("dialog " + dialog.getTitle().toString().trim() + " " + dialog.getMessage());
        }
    }

    /**
     * Returns the extras as JSON, or {} when there are none; a take_type extra of 2 prints as
     * {"take_type":2}.
     */
    private static JSONObject extras(Intent intent) throws JSONException {
        JSONObject json = new JSONObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                json.put(key, JSONObject.wrap(extras.get(key)));
            }
        }
        return json;
    }

    private void print(String line) {
        System.out.println(line);
        out.add(line);
    }
}

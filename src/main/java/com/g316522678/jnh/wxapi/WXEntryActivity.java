/*
 * Receives callbacks from the WeChat open SDK and passes them on to the app. onCreate and
 * onNewIntent hand the launching intent to IWXAPI.handleIntent, which calls onReq for requests
 * coming from WeChat and onResp for replies to requests the app sent. A request either forwards
 * the original intent, or passes the mini program's extInfo as JSON to EntranceActivity and to a
 * waiting script callback. Replies are broadcast inside the app's own package. Handled requests
 * and replies end with finish.
 */
package com.g316522678.jnh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

/**
 * 此Activity为
 * 			1.登录授权回调页面
 * 			2.微信发送消息回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Log.e( "Orin", "=========onCreate============" );
		// The app id comes from the module's Util; the false argument turns off signature
		// checking.
		api = WXAPIFactory.createWXAPI( this, Util.getAppId( getApplicationContext() ), false );
		api.handleIntent( getIntent(), this );
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent( intent );

		Log.e( "Orin", "=========onNewIntent============" );
		// setIntent keeps getIntent current, and goToGetMsg copies its extras from it.
		setIntent( intent );
		api.handleIntent( intent, this );
	}

	/**
	 * 微信发送请求到第三方应用时，会回调到该方法
	 */
	@Override
	public void onReq(BaseReq baseReq) {
		Log.e( "Orin", "=========onReq============" );
		try {
			if (baseReq == null) {
				// A null request returns without calling finish, so this screen stays open.
				return;
			}

			// A get-message request is forwarded whole to EntranceActivity.
			if (baseReq.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
				goToGetMsg();
				return;
			}
			Log.e( "Orin", "=========req is not null ============" );
			// Any other request type is treated as a show-message request. A different type, or
			// media that is not a WXAppExtendObject, makes a cast throw. The catch below logs it
			// and closes this screen; nothing is forwarded.
			ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;

			if (showReq != null) {
				Log.e( "Orin", "=========showReq is not null ============" );
				WXAppExtendObject obj = (WXAppExtendObject) showReq.message.mediaObject;
				String extInfo = obj.extInfo;
				JSONObject json = new JSONObject();
				json.put( "app_params", extInfo );
				// miniToApp is a static callback on UzWx; when it is set, the script receives the
				// params too, and false keeps that callback open.
				if (UzWx.miniToApp != null) {
					UzWx.miniToApp.success( json, false );
				}
				// EntranceActivity also gets the same JSON as the string extra wx_arguments.
				startMyActivity( json );
				finish();
			}
		} catch (Exception e) {
			Log.e( TAG, "onReq", e );
			finish();
		}
	}

	private void goToGetMsg() {
		Intent intent = new Intent( this, EntranceActivity.class );
		// NEW_TASK is needed to start from this activity's task, and SINGLE_TOP lets an
		// EntranceActivity already on top receive the intent through onNewIntent instead of a new
		// instance.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// putExtras copies every extra from the intent that reached this activity.
		intent.putExtras( getIntent() );
		startActivity( intent );
		finish();
	}

	private void startMyActivity(JSONObject json) {
		Intent intent = new Intent( this, EntranceActivity.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP );
		intent.putExtra( "wx_arguments", json.toString() );
		startActivity( intent );
	}

	/**
	 * 第三方应用发送到微信的请求的响应回调
	 */
	@Override
	public void onResp(BaseResp resp) {
		Log.e( "Orin", "=========onResp============" );
	    Intent intent = new Intent();
		intent.putExtra( "errCode", resp.errCode );
		intent.putExtra( "type", resp.getType() );
	    intent.putExtra( "msg", resp.errStr);
		// Each type is handled as the response class it is cast to: login auth (code), mini program
		// launch (extMsg), subscribe message.
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			intent.putExtra( "code", authResp.code );
		} else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			// 打开微信小程序的回调
			WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
			intent.putExtra( "extMsg", launchResp.extMsg );

		} else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			// 订阅消息的回调
			SubscribeMessage.Resp subscribeResp = (SubscribeMessage.Resp) resp;
			intent.putExtra( "templateId", subscribeResp.templateID );
			intent.putExtra( "action", subscribeResp.action );
			intent.putExtra( "openId", subscribeResp.openId );
			intent.putExtra( "reserved", subscribeResp.reserved );
			intent.putExtra( "scene", subscribeResp.scene );
		}
	    // Action and package both derive from this app's package name, so only receivers in this
	    // app get it; package com.x gives the action com.x.weixinshare.
	    intent.setAction(getPackageName() + ".weixinshare");
	    intent.setPackage(getPackageName());
	    sendBroadcast(intent);
		// The switch only logs, because the outcome already travels in the broadcast's errCode.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Log.v(TAG, "发送成功");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Log.v(TAG, "发送取消");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Log.v(TAG, "发送被拒绝");
				break;
			default:
				Log.v(TAG, "发送返回");
				break;
		}
		finish();
	}
}

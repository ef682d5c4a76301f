package bh.chess.dandan.com;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bh.chess.dandan.com.wxapi.WXEntryActivity;

/**
 * The launcher activity: creates and registers the WeChat API that WXEntryActivity.OnLogin and
 * OnShare use. The game's Cocos2d-x engine is not part of this project.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXEntryActivity.api = WXAPIFactory.createWXAPI(this, WXEntryActivity.appid, true);
		WXEntryActivity.api.registerApp(WXEntryActivity.appid);
	}
}

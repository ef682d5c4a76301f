/*
 * Receives results from the WeChat SDK and drives WeChat login and sharing for the native game
 * layer. The static OnLogin and OnShare send requests through the static api, which exists only
 * after onCreate has run once. When a successful login arrives in onResp, the returned code goes
 * into weixinCode, SetGetAccess_token builds GetCodeRequest, and HttpTask(1) exchanges the code
 * for a token and openid. parseJson then starts HttpTask(2) for the user profile and passes the
 * code, nickname, avatar URL, openid and sex to NativeSinfo.codereturn. A successful share instead
 * calls NativeSinfo.shareCallBack(1).
 */
package bh.chess.dandan.com.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.plugins.NativeSinfo;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.utils.StreamUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final String appid = "YOUR_WX_APP_ID";
	/**
	 * Created in onCreate; until then it is null, so OnLogin and OnShare throw
	 * NullPointerException if called first.
	 */
	public static IWXAPI api = null;
	/**
	 * Last authorization code from a login response; read by SetGetAccess_token and passed on
	 * again in codereturn.
	 */
	public static String weixinCode = "";
	public static String appsecret = "YOUR_WX_APP_SECRET";
	// WeChat API server address used by both requests below
	public static String apiHost = "https://api.weixin.qq.com";
	/**
	 * Built by SetGetAccess_token from the current weixinCode, so it has to be rebuilt after each
	 * new code.
	 */
	public static String GetCodeRequest = "";
	
	protected static final int RETURN_OPENID_ACCESSTOKEN = 0;
	protected static final int RETURN_NICKNAME_UID = 1;
	/**
	 * Set from the position-1 reply and read when the position-2 reply is handed to codereturn.
	 */
	private String openID;
	private String accessToken;
	
	public static String Tag = "WXEntryActivity";
	public static String ReqWxLogin = "ReqWxLogin";
	public static String ShareWxImage = "ShareWxImage";
	public static String ShareWxWord = "ShareWxWord";
	public static String ShareWxRoom = "ShareWxRoom";
	
	/**
	 * Holds the most recently created instance.
	 */
	public static WXEntryActivity sContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.d("LoginWX","onCreate");
		

		sContext = this;
		Intent intent = getIntent();

		// handleIntent hands the request or response carried by the intent to this handler's onReq
		// or onResp.
		api = WXAPIFactory.createWXAPI(this, appid, true);
		api.registerApp(appid);
		api.handleIntent(intent, this);
					
		// The activity shows nothing and closes at once; running HttpTasks still reach parseJson
		// through their reference to this instance.
		finish();
	}
	
    public static void OnLogin() {
    	Log.d("LoginWX","OnLogin");
        // The snsapi_userinfo scope is what lets the later /sns/userinfo request return profile
        // fields.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "carjob_wx_login";
        api.sendReq(req);
    }
    
    /**
     * Shares a link card by default; a non-empty webimage path replaces the webpage with that
     * image, so backURL is then not sent. bfriendQuan chooses the timeline scene over a chat
     * session.
     */
    public static void OnShare(String dataInfo,String webimage ,String titleInfo ,String backURL,boolean bfriendQuan) {
        WXWebpageObject webpage = new WXWebpageObject();
        
        webpage.webpageUrl = backURL;
        WXMediaMessage msg = new WXMediaMessage();
        
        msg.mediaObject = webpage;
        
        msg.title = titleInfo;
        msg.description = dataInfo;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        
        if(!("".equals(webimage))) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Decodes at half width and half height, so a 1080x1920 file becomes 540x960, a
        	// quarter of the pixels.
        	options.inSampleSize = 2;
        	Bitmap img = BitmapFactory.decodeFile(webimage, options);
 
        	WXImageObject imgObj = new WXImageObject(img);
        	msg.mediaObject = imgObj;

        	req.transaction = buildTransaction("img");
        } else {
        	req.transaction = buildTransaction("webpage");
        }
        
        req.message = msg;
        if(bfriendQuan) {
        	req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        
        api.sendReq(req);
    }
 
    private static String buildTransaction(final String type) {
        // The type prefix is followed by the current millisecond count, for example "img" and
        // 12345 give "img12345"; a null type gives the bare number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
	@Override
	public void onReq(BaseReq arg0) {

	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.v("WeiChatLogin","login----ERR_AUTH_DENIED-");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.v("WeiChatLogin","login----ERR_USER_CANCEL-");
			break;
		case BaseResp.ErrCode.ERR_OK:
			
			// Only a login response starts the two-request chain; other response types never reach
			// HttpTask.
			if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
				Log.v("","this is WXLogin callBack .... ");

				SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			    weixinCode = sendResp.code;
			    
				// Has to run before execute, because the request string embeds the weixinCode just
				// stored.
				SetGetAccess_token();
				// position 1: exchange the code for access token and openid
				new HttpTask(1).execute(GetCodeRequest);
			} else if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				// Called only on ERR_OK, so a denied or cancelled share sends no callback to the
				// native side.
				new NativeSinfo().shareCallBack(1);
				Log.v("","this is share callBack .... ");
			} else {
				SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			    weixinCode = sendResp.code;
			}
			
			this.finish();
			break;

		default:
			Log.v("WeiChatLogin","login--unknown---");
			break;
		}
		this.finish();
	}
	
	public void SetGetAccess_token() {
		// Query of the OAuth code-for-token exchange: app id, secret, the code, and
		// grant_type=authorization_code.
		GetCodeRequest = apiHost + "/sns/oauth2/access_token?" + "appid=" + appid
 		       				+ "&secret=" + appsecret + "&code=" + weixinCode
 		       				+ "&grant_type=authorization_code";
        		
	}
	
	class HttpTask extends AsyncTask<String, Void, String> {
		/**
		 * 1 marks the token reply and 2 the user-info reply; parseJson branches on it.
		 */
		private int position;
		public HttpTask(int position) {
			this.position = position;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Failure marker returned when the URL is malformed or reading fails; onPostExecute
			// compares against the same text.
			String result = "下载失败";  
	        StringBuffer buffer = new StringBuffer();  
	        InputStream is = null;
	       
	        try {  
	            URL url = new URL(params[0]);  
	            is = url.openStream();  
	            BufferedReader reader = new BufferedReader(  
	                    new InputStreamReader(is));  
	            String line = null;  
	            // Lines are joined without separators, which leaves a one-line JSON reply
	            // unchanged.
	            while ((line = reader.readLine()) != null) {  
	                buffer.append(line);  
	            }  
	            result = buffer.toString();
	          
	        } catch (MalformedURLException e) {  
	            result = "下载失败";  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            result = "下载失败";  
	            e.printStackTrace();  
	        } finally {
	            // Runs on success and failure alike, so the stream is closed either way.
	            StreamUtils.closeQuietly(is);
	        }  
	        return result;  
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure the chain stops here, and the native side receives no codereturn.
			if("下载失败".equals(result)) {
				return;
			}
			parseJson(result,position);
		}
	}
	
	private void parseJson(String result, int position) {
		try {
			// A reply lacking access_token, openid or a profile key makes getString throw
			// JSONException, which is caught below and ends the chain.
			JSONObject object = new JSONObject(result);
			if(1 == position) {
				accessToken = object.getString("access_token");
				openID = object.getString("openid");
				// position 2: fetch the user info with the obtained token
				new HttpTask(2).execute(apiHost + "/sns/userinfo?" + "access_token="+accessToken + "&openid="+openID);
			} else if(2==position){

				String nickName = object.getString("nickname");
				String headimgurl = object.getString("headimgurl");
				
				// getString also returns a numeric sex value as text.
				String gender = object.getString("sex");
				new NativeSinfo().codereturn(weixinCode, nickName, headimgurl, openID, gender);
				
				WXEntryActivity.this.finish();
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

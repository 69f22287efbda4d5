/*
 * Shares a link to the app's download page into a Weixin chat through the Weixin SDK. The
 * constructor creates the API with the app id. preShare registers the app and builds a webpage
 * message with the default title, the body as its description and a logo thumbnail, then stores
 * the request. doShare sends that stored request, so preShare must run first.
 */
package com.lenovo.leos.cloud.sync.share.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.lps.cloud.sync.row.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeixinShare extends ShareBase {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
    private SendMessageToWX.Req req;
    
    private String body;
	
	public WeixinShare(Context context) {
		super(context);
		api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
	}
	
	public WeixinShare(Context context,String body) {
		super(context);
		this.body = body;
		api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
	}

	@Override
	public void preShare() {
		
		// 将该app注册到微信
    	api.registerApp(Constants.APP_ID);
    	
    	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_logo);
		
    	// 没有的情况下使用默认
    	if (body == null || "".equals(body)) {
    		// Null and empty bodies become the default content string, which stays in the field
    		// afterwards.
    		body = context.getString(R.string.share_dft_content);
    	}
    	
		WXWebpageObject localWXWebpageObject = new WXWebpageObject();
		localWXWebpageObject.webpageUrl = context.getString(R.string.share_down_url);
		
	    WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);
	    //设置缩略图
	    localWXMediaMessage.thumbData = Util.bmpToByteArray(bmp, true);
	    localWXMediaMessage.title = context.getString(R.string.share_dft_title);
		localWXMediaMessage.description = body;
	    localWXMediaMessage.setThumbImage(bmp);
	    
    	req = new SendMessageToWX.Req();
    	// Tags the request with "webpage" followed by the current milliseconds, so each request
    	// gets its own transaction string.
    	req.transaction = buildTransaction("webpage");
    	req.message = localWXMediaMessage;
    	// WXSceneSession targets a chat conversation rather than the timeline.
    	req.scene = SendMessageToWX.Req.WXSceneSession;
	}

	@Override
	public void doShare() {
		api.sendReq(req);
	}
	
	private String buildTransaction(final String type) {
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}

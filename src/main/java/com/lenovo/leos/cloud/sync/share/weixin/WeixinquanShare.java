/*
 * Shares the same download-page link as WeixinShare, but to the Weixin timeline. preShare
 * registers the app, builds a webpage message with the logo thumbnail and stores the request.
 * doShare sends it, so preShare must run first. Unlike WeixinShare, the body becomes the title and
 * no description is set.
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

public class WeixinquanShare extends ShareBase {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
    private SendMessageToWX.Req req;
    
    private String body;
	
	public WeixinquanShare(Context context) {
		super(context);
		api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
	}
	
	public WeixinquanShare(Context context,String body) {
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
    		// Null and empty bodies become the default content string, which here is shown as the
    		// message title.
    		body = context.getString(R.string.share_dft_content);
    	}
    	
    	
		WXWebpageObject localWXWebpageObject = new WXWebpageObject();
		localWXWebpageObject.webpageUrl = context.getString(R.string.share_down_url);
		
	    WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);
	    //设置缩略图
	    localWXMediaMessage.thumbData = Util.bmpToByteArray(bmp, true);
	    localWXMediaMessage.title = body;
	    localWXMediaMessage.setThumbImage(bmp);
	    
    	req = new SendMessageToWX.Req();
    	req.transaction = buildTransaction("webpage");
    	req.message = localWXMediaMessage;
    	// WXSceneTimeline posts to the user's timeline instead of to a single chat.
    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
	}

	@Override
	public void doShare() {
		api.sendReq(req);
	}
	
	/**
	 * Joins the type with the current milliseconds; for example, "webpage" and 1234 give
	 * "webpage1234". A null type yields the milliseconds alone.
	 */
	private String buildTransaction(final String type) {
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}

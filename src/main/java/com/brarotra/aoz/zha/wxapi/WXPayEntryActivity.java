/*
 * Receives the result of a WeChat payment handed back to the app and reports it through WXBridge.
 * onCreate and onNewIntent each pass the incoming intent to an IWXAPI built with WXBridge.APP_ID,
 * and that API calls onResp back on this activity. onResp reports a pay response as success or as
 * its error code, then closes the activity. onNewIntent relies on _wxapi having been set by
 * onCreate.
 */
package com.brarotra.aoz.zha.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarotra.WXBridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI _wxapi;
	
	@Override
	public void onCreate(Bundle bundleInstance)
    {
		WXBridge.LogDebug("WXPayEntryActivity onCreate 1");
		super.onCreate(bundleInstance);
		try
		{
			WXBridge.LogDebug("WXPayEntryActivity onCreate 2");
			_wxapi = WXAPIFactory.createWXAPI(this, WXBridge.APP_ID);
			// Only onResp calls finish, so if no response is dispatched here, or an exception is
			// caught below, the activity stays open.
			_wxapi.handleIntent(getIntent(), this);
		}
		catch (Exception e)
		{
			WXBridge.LogError("WXPayEntryActivity onCreate 3", e);
		}
		WXBridge.LogDebug("WXPayEntryActivity onCreate 4");
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		WXBridge.LogDebug("WXPayEntryActivity onNewIntent 1");
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent.
		setIntent(intent);
		try
		{
			WXBridge.LogDebug("WXPayEntryActivity onNewIntent 2");
			// If creation failed in onCreate, _wxapi is null here and the exception is caught
			// below.
			_wxapi.handleIntent(intent, this);
		}
		catch (Exception e) {
			WXBridge.LogError("WXPayEntryActivity onNewIntent 3", e);
		}
		WXBridge.LogDebug("WXPayEntryActivity onNewIntent 4");
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WXBridge.LogDebug("WXPayEntryActivity onResp 1");
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			WXBridge.LogDebug("WXPayEntryActivity onResp 2");
			// Any code other than ERR_OK is passed unchanged to PayFail.
			if (resp.errCode != BaseResp.ErrCode.ERR_OK)
			{
				WXBridge.LogDebug("WXPayEntryActivity onResp 4");
				WXBridge.PayFail(resp.errCode);
			}
			else
			{
				WXBridge.LogDebug("WXPayEntryActivity onResp 3");
				WXBridge.PaySuccess();
			}
		}
		else
		{
			WXBridge.LogDebug("WXPayEntryActivity onResp 5");
		}
		// finish runs for every response type, not only for payments.
		finish();
		WXBridge.LogDebug("WXPayEntryActivity onResp 6");
	}
}

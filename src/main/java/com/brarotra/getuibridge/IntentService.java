/*
 * Receives Getui SDK events as a GTIntentService and relays them to the game. Each handler logs
 * its data only when GetuiBridge's logger flag is set. Then, if GetuiBridge holds a listener, it
 * unpacks the message into plain fields and calls the matching UnityCallbackListener method.
 * Command results share one entry point, which switches on the action code from Common and casts
 * the message to the subtype for bind alias, unbind alias, set tag or feedback. No state is kept
 * here, because both the flag and the listener live in GetuiBridge.
 */
package com.brarotra.getuibridge;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

public class IntentService extends GTIntentService {

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		// The flag is true only after Initialize was called with debug on.
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onReceiveServicePid -> pid=" + pid);
		}
		// The same null check guards every forward, so events received before Initialize are
		// dropped rather than queued.
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onReceiveServicePid(pid);
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		if (GetuiBridge.LoggerEnabled()) {
			// The payload is decoded with the platform default charset for logging only.
			Log.d(Common.LOG_TAG, "onReceiveMessageData -> " + "appid = "
					+ msg.getAppid() + "\ntaskid = " + msg.getTaskId()
					+ "\nmessageid = " + msg.getMessageId() + "\npkg = "
					+ msg.getPkgName() + "\ncid = " + msg.getClientId()
					+ "\nplayload = " + new String(msg.getPayload()));
		}
		// The payload goes out as raw bytes, so decoding is left to the listener.
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onReceiveMessageData(msg.getAppid(),
					msg.getPkgName(), msg.getClientId(), msg.getTaskId(),
					msg.getMessageId(), msg.getPayload());
	}

	@Override
	public void onReceiveClientId(Context context, String clientID) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onReceiveClientId -> " + "clientID = "
					+ clientID);
		}
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onReceiveClientId(clientID);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onReceiveOnlineState -> " + "online = "
					+ online);
		}
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onReceiveOnlineState(online);
	}

	@Override
	public void onReceiveCommandResult(Context context,
			GTCmdMessage cmdMessage) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onReceiveCommandResult -> " + cmdMessage);
		}

		// For example, action 10010 routes to onBindAliasResponse. An unknown code is logged as an
		// error even with logging off, and it is not forwarded.
		switch (cmdMessage.getAction()) {
		case Common.ActionCode.BindAlias:
			onBindAliasResponse(cmdMessage);
			break;

		case Common.ActionCode.UnbindAlias:
			onUnbindAliasResponse(cmdMessage);
			break;

		case Common.ActionCode.SetTag:
			onSetTagResponse(cmdMessage);
			break;

		case Common.ActionCode.SendFeedbackMessage:
			onFeedbackMessageResponse(cmdMessage);
			break;

		default:
			Log.e(Common.LOG_TAG, "Undefined message action code:"
					+ cmdMessage.getAction());
		}
	}

	/**
	 * 回执回调
	 */
	protected void onFeedbackMessageResponse(GTCmdMessage cmdMessage) {
		// The cast assumes the SDK sends a FeedbackCmdMessage for action 10006; another subtype
		// would throw ClassCastException.
		FeedbackCmdMessage feedbackCmdMsg = (FeedbackCmdMessage) cmdMessage;
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onFeedbackMessageResponse -> "
					+ feedbackCmdMsg.toString());
		}
		if (GetuiBridge.Callback() != null) {
			// Feedback results carry a task id, result and timestamp instead of the serial and
			// code that the tag and alias responses use.
			GetuiBridge.Callback().onFeedbackMessageResponse(
					feedbackCmdMsg.getAppid(), feedbackCmdMsg.getPkgName(),
					feedbackCmdMsg.getClientId(), feedbackCmdMsg.getTaskId(),
					feedbackCmdMsg.getResult(), feedbackCmdMsg.getTimeStamp());
		}
	}

	/**
	 * 设置标签回调
	 */
	protected void onSetTagResponse(GTCmdMessage cmdMessage) {
		SetTagCmdMessage setTagCmdMsg = (SetTagCmdMessage) cmdMessage;
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onSetTagResponse -> "
					+ setTagCmdMsg.toString());
		}
		if (GetuiBridge.Callback() != null) {
			// getSn and getCode are forwarded as sn and code, in the same shape as both alias
			// responses.
			GetuiBridge.Callback().onSetTagResponse(setTagCmdMsg.getAppid(),
					setTagCmdMsg.getPkgName(), setTagCmdMsg.getClientId(),
					setTagCmdMsg.getSn(), setTagCmdMsg.getCode());
		}
	}

	/**
	 * 绑定别名回调
	 */
	protected void onBindAliasResponse(GTCmdMessage cmdMessage) {
		BindAliasCmdMessage bindAliasCmdMsg = (BindAliasCmdMessage) cmdMessage;
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onBindAliasResponse -> "
					+ bindAliasCmdMsg.toString());
		}
		if (GetuiBridge.Callback() != null) {
			GetuiBridge.Callback().onBindAliasResponse(
					bindAliasCmdMsg.getAppid(), bindAliasCmdMsg.getPkgName(),
					bindAliasCmdMsg.getClientId(), bindAliasCmdMsg.getSn(),
					bindAliasCmdMsg.getCode());
		}
	}

	/**
	 * 取消绑定别名回调
	 */
	protected void onUnbindAliasResponse(GTCmdMessage cmdMessage) {
		// As with the other command handlers, the subtype is chosen by the action code checked in
		// onReceiveCommandResult.
		UnBindAliasCmdMessage unbindAliasCmdMsg = (UnBindAliasCmdMessage) cmdMessage;
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onUnbindAliasResponse -> "
					+ unbindAliasCmdMsg.toString());
		}
		if (GetuiBridge.Callback() != null) {
			GetuiBridge.Callback().onUnbindAliasResponse(
					unbindAliasCmdMsg.getAppid(),
					unbindAliasCmdMsg.getPkgName(),
					unbindAliasCmdMsg.getClientId(), unbindAliasCmdMsg.getSn(),
					unbindAliasCmdMsg.getCode());
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			GTNotificationMessage msg) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onNotificationMessageArrived -> "
					+ "appid = " + msg.getAppid() + "\ntaskid = "
					+ msg.getTaskId() + "\nmessageid = " + msg.getMessageId()
					+ "\npkg = " + msg.getPkgName() + "\ncid = "
					+ msg.getClientId() + "\ncontent = " + msg.getContent()
					+ "\ntitle = " + msg.getTitle());
		}
		// Title comes before content, matching the listener's parameter order.
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onNotificationMessageArrived(msg.getAppid(),
					msg.getPkgName(), msg.getClientId(), msg.getTaskId(),
					msg.getMessageId(), msg.getTitle(), msg.getContent());
	}

	@Override
	public void onNotificationMessageClicked(Context context,
			GTNotificationMessage msg) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onNotificationMessageClicked -> "
					+ "appid = " + msg.getAppid() + "\ntaskid = "
					+ msg.getTaskId() + "\nmessageid = " + msg.getMessageId()
					+ "\npkg = " + msg.getPkgName() + "\ncid = "
					+ msg.getClientId() + "\ncontent = " + msg.getContent()
					+ "\ntitle = " + msg.getTitle());
		}
		// Clicked and arrived notifications forward identical fields, so the listener can tell
		// them apart only by which method is called.
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onNotificationMessageClicked(msg.getAppid(),
					msg.getPkgName(), msg.getClientId(), msg.getTaskId(),
					msg.getMessageId(), msg.getTitle(), msg.getContent());
	}

	@Override
	public void onReceiveDeviceToken(Context context, String deviceToken) {
		if (GetuiBridge.LoggerEnabled()) {
			Log.d(Common.LOG_TAG, "onReceiveDeviceToken -> "
					+ "deviceToken = " + deviceToken);
		}
		// The token is forwarded as received, without any check for null or empty.
		if (GetuiBridge.Callback() != null)
			GetuiBridge.Callback().onReceiveDeviceToken(deviceToken);
	}

	protected static class CommandAction {
	}
}

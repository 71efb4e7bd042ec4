/*
 * Declares the callbacks through which IntentService passes Getui events to the game, once
 * Initialize has registered an implementation. There is one method per event type, and command
 * results are split into feedback, tag and alias responses, each with plain field arguments.
 */
package com.brarotra.getuibridge;

/**
 * 个推异步消息回到定义接口，可用于在游戏中获得个推的实时通知
 */
public interface UnityCallbackListener {
	void onReceiveServicePid(int pid);

	/**
	 * payload holds the raw message bytes, not decoded text.
	 */
	void onReceiveMessageData(String appId, String pkgName, String clientId,
			String taskId, String messageId, byte[] payload);

	void onReceiveClientId(String cid);

	void onReceiveOnlineState(boolean online);

	void onNotificationMessageArrived(String appId, String pkgName,
			String clientId, String taskId, String messageId, String title,
			String msgContent);

	void onNotificationMessageClicked(String appId, String pkgName,
			String clientId, String taskId, String messageId, String title,
			String msgContent);

	void onReceiveDeviceToken(String token);

	/**
	 * timestamp is passed through as the SDK's long value, with no conversion.
	 */
	void onFeedbackMessageResponse(String appId, String pkgName,
			String clientId, String taskId, String result, long timestamp);

	void onSetTagResponse(String appId, String pkgName, String clientId,
			String sn, String code);

	void onBindAliasResponse(String appId, String pkgName, String clientId,
			String sn, String code);

	void onUnbindAliasResponse(String appId, String pkgName, String clientId,
			String sn, String code);
}

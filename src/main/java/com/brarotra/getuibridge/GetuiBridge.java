/*
 * Exposes static wrappers that Unity code calls to drive the Getui PushManager, each passing
 * UnityPlayer.currentActivity as the context. Initialize should come first: it starts the SDK,
 * optionally attaches the debug logger, and stores the listener. The logger flag and the listener
 * are static state read by IntentService, which uses them to decide whether to log and where to
 * forward push events. Calls with a boolean or int result return the SDK's immediate answer, while
 * asynchronous outcomes arrive later through IntentService.
 */
package com.brarotra.getuibridge;

import android.util.Log;

import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.unity3d.player.UnityPlayer;

/**
 * 个推桥接类，用于提供桥接方法。<br />
 * 所有异步消息以回调的形式返回给C#端，具体回调方法参考GTIntentService。
 */
public final class GetuiBridge {

	/*
	 * 日志
	 */
	private static boolean _loggerEnabled;
	/**
	 * Sends SDK debug output to logcat at info level under the bridge tag.
	 */
	private static final IUserLoggerInterface _logger = new IUserLoggerInterface() {
		public void log(String msg) {
			Log.i(Common.LOG_TAG, msg);
		}
	};

	/**
	 * 启用日志输出
	 */
	private static void EnableDebug() {
		// The flag makes repeated debug Initialize calls register the logger only once; nothing in
		// this class clears it.
		if (_loggerEnabled)
			return;
		PushManager.getInstance().setDebugLogger(UnityPlayer.currentActivity,
				_logger);
		_loggerEnabled = true;
	}

	public static boolean LoggerEnabled() {
		return _loggerEnabled;
	}

	/*
	 * 回调监听
	 */
	private static UnityCallbackListener _callback;

	public static UnityCallbackListener Callback() {
		return _callback;
	}

	public static void Initialize(boolean isDebug, UnityCallbackListener callbackListener) {
		PushManager.getInstance().initialize(UnityPlayer.currentActivity);
		if (isDebug)
			EnableDebug();
		// Events arriving before this assignment, or after a null listener is passed, are not
		// forwarded by IntentService.
		_callback = callbackListener;
	}

	public static void TurnPushOn() {
		PushManager.getInstance().turnOnPush(UnityPlayer.currentActivity);
	}

	public static void TurnPushOff() {
		PushManager.getInstance().turnOffPush(UnityPlayer.currentActivity);
	}

	public static boolean SetSilentTime(int startHour, int endHour) {
		return PushManager.getInstance().setSilentTime(
				UnityPlayer.currentActivity, startHour, endHour);
	}

	public static String GetClientID() {
		return PushManager.getInstance().getClientid(
				UnityPlayer.currentActivity);
	}

	public static boolean IsPushTurnedOn() {
		return PushManager.getInstance().isPushTurnedOn(
				UnityPlayer.currentActivity);
	}

	public static String GetVersion() {
		return PushManager.getInstance().getVersion(
				UnityPlayer.currentActivity);
	}

	public static boolean SetHWBadgeNum(int num) {
		return PushManager.getInstance().setHwBadgeNum(
				UnityPlayer.currentActivity, num);
	}

	public static void CheckManifest() {
		try {
			// checkManifest failures are only printed, not rethrown to the caller.
			PushManager.getInstance().checkManifest(UnityPlayer.currentActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean SendFeedbackMessage(String taskId, String messageId,
			int actionId) {
		return PushManager.getInstance().sendFeedbackMessage(
				UnityPlayer.currentActivity, taskId, messageId, actionId);
	}

	/**
	 * Each name is wrapped in a Tag in the same order; an empty array gives an empty tag set. The
	 * later outcome for action SetTag reaches the listener as onSetTagResponse.
	 */
	public static int SetTag(String[] tNames, String serial) {
		Tag[] tags = new Tag[tNames.length];
		for (int i = 0; i < tNames.length; i++) {
			Tag tag = new Tag();
			tag.setName(tNames[i]);
			tags[i] = tag;
		}
		return PushManager.getInstance().setTag(UnityPlayer.currentActivity,
				tags, serial);
	}

	public static boolean BindAlias(String alias, String serial) {
		return PushManager.getInstance().bindAlias(UnityPlayer.currentActivity,
				alias, serial);
	}

	public static boolean UnbindAlias(String alias, boolean isSelf, String serial) {
		return PushManager.getInstance().unBindAlias(
				UnityPlayer.currentActivity, alias, isSelf, serial);
	}
}

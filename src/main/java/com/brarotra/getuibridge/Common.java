/*
 * Holds the bridge's shared log tag and the push command action codes that IntentService uses to
 * route command results.
 */
package com.brarotra.getuibridge;

public final class Common {
	public final static String LOG_TAG = "BraroTra.GetuiBridge";

	/** 个推操作码 */
	public static final class ActionCode {
		/** 回执 */
		public static final int SendFeedbackMessage = 10006;
		/** 设置标签 */
		public static final int SetTag = 10009;
		/** 绑定别名 */
		public static final int BindAlias = 10010;
		/** 取消绑定别名 */
		public static final int UnbindAlias = 10011;
	}
}

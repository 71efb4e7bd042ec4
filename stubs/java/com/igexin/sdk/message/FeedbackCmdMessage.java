/* Stand-in for the Getui push SDK's feedback result (see PushManager). */
package com.igexin.sdk.message;

public class FeedbackCmdMessage extends GTCmdMessage
{
    private final String taskId, result;
    private final long timeStamp;

    public FeedbackCmdMessage(int action, String appid, String pkgName, String clientId, String taskId,
                              String result, long timeStamp)
    {
        super(action, appid, pkgName, clientId);
        this.taskId = taskId;
        this.result = result;
        this.timeStamp = timeStamp;
    }

    public String getTaskId() { return taskId; }
    public String getResult() { return result; }
    public long getTimeStamp() { return timeStamp; }
}

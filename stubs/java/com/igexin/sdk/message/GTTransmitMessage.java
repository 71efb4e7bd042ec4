/* Stand-in for the Getui push SDK's pass-through message (see PushManager). */
package com.igexin.sdk.message;

public class GTTransmitMessage
{
    public String appid, taskId, messageId, pkgName, clientId;
    public byte[] payload;

    public String getAppid() { return appid; }
    public String getTaskId() { return taskId; }
    public String getMessageId() { return messageId; }
    public String getPkgName() { return pkgName; }
    public String getClientId() { return clientId; }
    public byte[] getPayload() { return payload; }
}

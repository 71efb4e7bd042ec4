/* Stand-in for the Getui push SDK's command result (see PushManager). */
package com.igexin.sdk.message;

public class GTCmdMessage
{
    private final int action;
    private final String appid, pkgName, clientId;

    public GTCmdMessage(int action, String appid, String pkgName, String clientId)
    {
        this.action = action;
        this.appid = appid;
        this.pkgName = pkgName;
        this.clientId = clientId;
    }

    public int getAction() { return action; }
    public String getAppid() { return appid; }
    public String getPkgName() { return pkgName; }
    public String getClientId() { return clientId; }
}

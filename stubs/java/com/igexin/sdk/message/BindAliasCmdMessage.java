/* Stand-in for the Getui push SDK's command result (see PushManager). */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage
{
    private final String sn, code;

    public BindAliasCmdMessage(int action, String appid, String pkgName, String clientId, String sn, String code)
    {
        super(action, appid, pkgName, clientId);
        this.sn = sn;
        this.code = code;
    }

    public String getSn() { return sn; }
    public String getCode() { return code; }
}

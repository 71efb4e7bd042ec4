/* Stand-in for ByteDance's AppLog init settings (see AppLog): it keeps what the app sets. */
package com.bytedance.applog;

public class InitConfig
{
    public final String appId;
    public final String channel;
    public int uriConfig;
    public boolean logEnable, enablePlay, abEnable, imeiEnable, autoStart;
    public ILogger logger;

    public InitConfig(String appId, String channel)
    {
        this.appId = appId;
        this.channel = channel;
    }

    /**
     * Each setter only stores its value; of these fields, AppLog uses just logger, which receives
     * every recorded event.
     */
    public void setUriConfig(int value) { uriConfig = value; }
    public void setLogEnable(boolean value) { logEnable = value; }
    public void setLogger(ILogger value) { logger = value; }
    public void setEnablePlay(boolean value) { enablePlay = value; }
    public void setAbEnable(boolean value) { abEnable = value; }
    public void setImeiEnable(boolean value) { imeiEnable = value; }
    public void setAutoStart(boolean value) { autoStart = value; }
}

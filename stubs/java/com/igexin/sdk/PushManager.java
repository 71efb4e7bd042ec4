/*
 * Stand-in for the Getui push SDK, which needs the push server. It keeps the push state (on or off,
 * silent time, tags, aliases, badge), makes a client id for this device, and delivers what the
 * server would send back to the app's GTIntentService subclass, found in the manifest through the
 * package manager, on the main thread.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public class PushManager
{
    private static final PushManager INSTANCE = new PushManager();

    private IUserLoggerInterface logger;
    private String clientId;
    private boolean pushOn = true;
    private int silentStart, silentHours, badge;
    public final Set<String> tags = new LinkedHashSet<>();
    public final Set<String> aliases = new LinkedHashSet<>();

    public static PushManager getInstance() { return INSTANCE; }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) { this.logger = logger; }

    public void initialize(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        clientId = UUID.nameUUIDFromBytes((androidId + context.getPackageName()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        // The id is derived from ANDROID_ID and the package name, with dashes removed, so it is
        // the same on every run and needs no server; onReceiveClientId gets it later on the main
        // thread.
        deliver(context, (service, ctx) -> service.onReceiveClientId(ctx, clientId));
    }

    public void turnOnPush(Context context) { pushOn = true; log("push on"); }

    public void turnOffPush(Context context) { pushOn = false; log("push off"); }

    public boolean isPushTurnedOn(Context context) { return pushOn; }

    public boolean setSilentTime(Context context, int beginHour, int duration)
    {
        if (beginHour < 0 || beginHour > 23 || duration < 0 || duration > 23)
            return false;
        silentStart = beginHour;
        silentHours = duration;
        log("silent " + beginHour + "+" + duration);
        return true;
    }

    public String getClientid(Context context) { return clientId; }

    /**
     * Fixed text, not the SDK version that the real call returns.
     */
    public String getVersion(Context context) { return "stand-in"; }

    public boolean setHwBadgeNum(Context context, int num)
    {
        // Only stored, no badge is shown; a negative count is kept but reported as false.
        badge = num;
        return num >= 0;
    }

    /** Throws when the manifest lacks the push service or a GTIntentService subclass. */
    public void checkManifest(Context context) throws Exception
    {
        boolean push = false;
        for (ServiceInfo info : services(context))
            push |= PushService.class.isAssignableFrom(Class.forName(info.name));
        if (!push || intentService(context) == null)
            throw new Exception("The manifest declares no PushService or GTIntentService subclass");
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId)
    {
        if (clientId == null)
            return false;
        deliver(context, (service, ctx) -> service.onReceiveCommandResult(ctx, new FeedbackCmdMessage(10006,
                null, ctx.getPackageName(), clientId, taskId, messageId + ":" + actionId, System.currentTimeMillis())));
        return true;
    }

    /** Returns 0 when accepted; the result arrives as a command result. */
    public int setTag(Context context, Tag[] tagList, String sn)
    {
        if (clientId == null)
            return 20001;
        tags.clear();
        for (Tag tag : tagList)
            tags.add(tag.getName());
        result(context, new SetTagCmdMessage(10009, null, context.getPackageName(), clientId, sn, "0"));
        return 0;
    }

    public boolean bindAlias(Context context, String alias, String sn)
    {
        if (clientId == null || alias == null || alias.isEmpty())
            return false;
        aliases.add(alias);
        result(context, new BindAliasCmdMessage(10010, null, context.getPackageName(), clientId, sn, "0"));
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf, String sn)
    {
        if (clientId == null)
            return false;
        String code = aliases.remove(alias) ? "0" : "30005";
        result(context, new UnBindAliasCmdMessage(10011, null, context.getPackageName(), clientId, sn, code));
        return true;
    }

    private void result(Context context, GTCmdMessage message)
    {
        deliver(context, (service, ctx) -> service.onReceiveCommandResult(ctx, message));
    }

    private void deliver(Context context, BiConsumer<GTIntentService, Context> call)
    {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            try
            {
                // Each delivery creates a fresh subclass instance by reflection rather than
                // starting the service; with no subclass declared the call is dropped, and
                // exceptions reach only the debug logger.
                Class<?> service = intentService(app);
                if (service != null)
                    call.accept((GTIntentService) service.getDeclaredConstructor().newInstance(), app);
            }
            catch (Exception e)
            {
                log("delivery failed: " + e);
            }
        });
    }

    private static ServiceInfo[] services(Context context) throws PackageManager.NameNotFoundException
    {
        ServiceInfo[] services = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        return services == null ? new ServiceInfo[0] : services;
    }

    private static Class<?> intentService(Context context) throws Exception
    {
        for (ServiceInfo info : services(context))
        {
            Class<?> type = Class.forName(info.name);
            if (GTIntentService.class.isAssignableFrom(type))
                return type;
        }
        return null;
    }

    private void log(String msg)
    {
        if (logger != null)
            logger.log(msg);
    }
}

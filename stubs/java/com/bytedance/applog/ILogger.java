/* Stand-in for the logger type of ByteDance's AppLog SDK (see AppLog). */
package com.bytedance.applog;

public interface ILogger
{
    void log(String msg, Throwable thr);
}

/* Stand-in for the Getui push SDK's logger type (see PushManager). */
package com.igexin.sdk;

public interface IUserLoggerInterface
{
    void log(String msg);
}

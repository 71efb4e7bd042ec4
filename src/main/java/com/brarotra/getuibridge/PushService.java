/*
 * Subclasses the Getui SDK push service without adding any behaviour.
 */
package com.brarotra.getuibridge;

public class PushService extends com.igexin.sdk.PushService {
}

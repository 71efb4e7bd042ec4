/* Stand-in for the MSA device-id SDK's id holder (see MdidSdkHelper). */
package com.bun.miitmdid.interfaces;

public interface IdSupplier
{
    boolean isSupported();
    boolean isLimited();
    String getOAID();
    String getVAID();
    String getAAID();
}

/* Stand-in for the MSA device-id SDK's listener (see MdidSdkHelper). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener
{
    void onSupport(IdSupplier supplier);
}

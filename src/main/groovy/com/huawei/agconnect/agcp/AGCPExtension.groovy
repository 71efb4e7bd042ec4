/*
 * Holds a build's agcp options; by default encryption and the manifest entry are on, and both
 * uploads and debug are off.
 */
package com.huawei.agconnect.agcp

/**
 * The `agcp { }` settings of a build.
 */
class AGCPExtension {
    boolean encryption = true
    String paramFilter
    boolean manifest = true
    boolean mappingUpload = false
    boolean symbolUpload = false
    boolean debug = false
    String appVersion
    String debugSoDirectory
    String ndkDirectory
}

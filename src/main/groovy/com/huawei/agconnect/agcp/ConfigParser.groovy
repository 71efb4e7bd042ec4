package com.huawei.agconnect.agcp

/**
 * Names the resources written from agconnect-services.json.
 */
class ConfigParser {
    /**
     * Turns a JSON path into a resource name: "/client/api_key" gives "client_api_key".
     */
    static String toName(String path) {
        return path.replaceFirst('^/+', '').replaceAll('[^A-Za-z0-9_]', '_').toLowerCase()
    }
}

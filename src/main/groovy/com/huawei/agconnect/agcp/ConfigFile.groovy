/*
 * Finds the variant's config file and flattens it into path-to-string leaves, plus configValues
 * keyed by resource names from ConfigParser.toName. Reading is lazy: getValue calls process() the
 * first time leaves is empty, and process() can also be called directly. It clears both maps
 * first, so repeated calls don't pile up entries. Nested keys become slash paths, so
 * {"client":{"app_id":"1"}} gives "/client/app_id" → "1" and the entry client_app_id.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.ClassField
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * The variant's agconnect-services.json: src/<variant>/ first, then src/<build type>/ for a
 * flavoured variant, then the module's root.
 */
class ConfigFile {
    static final String FILE_NAME = 'agconnect-services.json'
    static final String APP_ID_PATH = '/client/app_id'
    static final String UPLOAD_URL_PATH = '/service/crash/upload_url'

    final File configFile
    final Map<String, ClassField> configValues = new LinkedHashMap<>()
    private final Map<String, String> leaves = new LinkedHashMap<>()

    ConfigFile(Project project, ApplicationVariant variant) {
        List<File> candidates = [project.file("src/${variant.name}/$FILE_NAME"), project.file("src/${variant.dirName}/$FILE_NAME"),
                                 project.file(FILE_NAME)]
        // Takes the first candidate that exists as a regular file, in the order listed; it is null
        // when none exists, which getUsePlugin reports as false.
        configFile = candidates.find { it.isFile() }
    }

    boolean getUsePlugin() {
        return configFile != null
    }

    /**
     * Reads every leaf of the JSON file into configValues, one string entry each.
     */
    void process() {
        configValues.clear()
        leaves.clear()
        try {
            flatten('', JsonParser.parseString(configFile.getText('UTF-8')))
        } catch (Exception e) {
            // Any read or parse failure becomes a build failure that names the file.
            throw new GradleException("Failed to read $configFile: ${e.message}", e)
        }
        leaves.each { path, value ->
            String name = ConfigParser.toName(path)
            configValues.put(name, [getType: { 'String' }, getName: { name }, getValue: { value }] as ClassField)
        }
    }

    private void flatten(String path, JsonElement element) {
        if (element.isJsonObject()) {
            element.asJsonObject.entrySet().each { flatten("$path/${it.key}", it.value) }
        } else if (element.isJsonArray()) {
            // Array items get their index as a path segment, so the second item of "/a" becomes
            // "/a/1".
            element.asJsonArray.eachWithIndex { JsonElement item, int i -> flatten("$path/$i", item) }
        } else if (!element.isJsonNull()) {
            leaves.put(path, element.asString)
        }
    }

    String getValue(String path) {
        // A file with no leaves, such as "{}", leaves the map empty, so it is read again on every
        // call.
        if (leaves.isEmpty()) {
            process()
        }
        return leaves.get(path)
    }

    String getAppId() {
        return getValue(APP_ID_PATH)
    }

    String getUploadUrl() {
        return getValue(UPLOAD_URL_PATH)
    }
}

/*
 * Adds the config file's app id to the variant's merged manifest as application meta-data, as a
 * last action of the manifest task. Call setConfigFile before process(), because process() copies
 * the config into a local when it registers the action. The manifest itself is edited only when
 * the task runs.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import groovy.xml.XmlUtil
import org.gradle.api.Project

/**
 * After the variant's manifest is merged, adds the config file's app id to it as application
 * meta-data.
 */
class AGCManifestProcess {
    static final String META_DATA_NAME = 'com.huawei.agconnect.app_id'

    private final Project project
    private final ApplicationVariant variant
    private final VersionAdapter versionAdapter
    private ConfigFile configFile

    AGCManifestProcess(Project project, ApplicationVariant variant, VersionAdapter versionAdapter) {
        this.project = project
        this.variant = variant
        this.versionAdapter = versionAdapter
    }

    void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile
    }

    void process() {
        // Locals, as the task is the closures' delegate.
        File manifest = variant.manifestFile
        ConfigFile config = configFile
        variant.processManifestProvider.configure {
            doLast {
                addAppId(manifest, config.appId)
            }
        }
    }

    static void addAppId(File manifest, String appId) {
        if (appId == null) {
            return
        }
        // The parser is neither validating nor namespace-aware, so attributes are keyed by their
        // literal prefixed names such as 'android:name', which the lookup below matches.
        def root = new XmlParser(false, false).parse(manifest)
        def application = root.application[0] ?: root.appendNode('application')
        // Removing any earlier entry with this name keeps a single entry when the task runs again
        // on the same file.
        application.findAll { it.name() == 'meta-data' && it.attribute('android:name') == META_DATA_NAME }
                .each { application.remove(it) }
        application.appendNode('meta-data', ['android:name': META_DATA_NAME, 'android:value': appId])
        manifest.setText(XmlUtil.serialize(root), 'UTF-8')
    }
}

/*
 * Uploads the variant's mapping file. upload() checks that the file exists, zips it under its own
 * name into mappingZip, and passes the zip to send. Every setter must be called before the task
 * runs, since no field has a default. zip and send are static and shared with SymbolTask, which
 * sends 'symbol' instead of 'mapping' as the kind.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zips the variant's mapping file into mappingZip and uploads it with the app id and app version
 * to the upload address of the config file.
 */
class MappingTask extends DefaultTask {
    private File mappingZip
    private Project project
    private ApplicationVariant variant
    private ConfigFile configFile
    private String appVersion

    void setMappingZip(File value) { mappingZip = value }

    void setProject(Project value) { project = value }

    void setVariant(ApplicationVariant value) { variant = value }

    void setConfigFile(ConfigFile value) { configFile = value }

    void setAppVersion(String value) { appVersion = value }

    @TaskAction
    void upload() {
        File mapping = variant.mappingFile
        // A missing mapping file fails the build before any zip is written or any request is made.
        if (!mapping.isFile()) {
            throw new GradleException("No mapping file at $mapping")
        }
        zip(mappingZip, [(mapping.name): mapping])
        send(configFile, 'mapping', appVersion, variant, mappingZip)
    }

    static void zip(File target, Map<String, File> entries) {
        // Creates the parent folder first so the stream can open. Each file is read whole into
        // memory and stored under its map key.
        target.parentFile.mkdirs()
        target.withOutputStream { out ->
            new ZipOutputStream(out).withCloseable { ZipOutputStream zip ->
                entries.each { name, file ->
                    zip.putNextEntry(new ZipEntry(name))
                    zip.write(file.bytes)
                    zip.closeEntry()
                }
            }
        }
    }

    /**
     * POSTs the zip to <upload_url>/<kind> with the app id, app version and application id as
     * query parameters; any answer but 2xx fails the build.
     */
    static void send(ConfigFile configFile, String kind, String appVersion, ApplicationVariant variant, File zip) {
        String base = configFile.uploadUrl
        // The address is checked before any connection is opened, so a config file without it
        // fails with that path named.
        if (base == null) {
            throw new GradleException("No upload address at ${ConfigFile.UPLOAD_URL_PATH} in ${configFile.configFile}")
        }
        // Values pass through String.valueOf before URL encoding, so a null app version is sent as
        // the text "null". The order of the parameters follows this map literal.
        String query = [appId: configFile.appId, appVersion: appVersion, packageName: variant.applicationId]
                .collect { k, v -> "$k=${URLEncoder.encode(String.valueOf(v), 'UTF-8')}" }.join('&')
        HttpURLConnection connection = (HttpURLConnection) new URL("${base.replaceAll('/+$', '')}/$kind?$query").openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        connection.setRequestProperty('Content-Type', 'application/zip')
        connection.outputStream.withStream { it.write(zip.bytes) }
        // Reading the status sends the request and waits for the answer. The connection is closed
        // before the code is checked.
        int code = connection.responseCode
        connection.disconnect()
        // Only 200–299 passes; a 302 or 404 fails the build, and the message includes the status
        // code.
        if (code < 200 || code > 299) {
            throw new GradleException("Upload of $zip failed: HTTP $code")
        }
    }
}

/*
 * Uploads native symbol files. upload() walks debugSoDirectory, resolved against the project, and
 * collects every regular file ending in .so, keyed by its path relative to that root. It writes
 * them to build/outputs/symbol/<variant dir>/symbol.zip and sends that zip as kind 'symbol'
 * through MappingTask's zip and send. A missing directory, or one with no .so file, fails the
 * build before any upload.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

/**
 * Collects the .so files under debugSoDirectory into a zip and uploads it with the app id and app
 * version, as MappingTask does.
 */
class SymbolTask extends DefaultTask {
    private String debugSoDirectory
    private Project project
    private ApplicationVariant variant
    private String ndkDirectory
    private ConfigFile configFile
    private String appVersion

    /**
     * Accepts any object and keeps its string form; null stays null.
     */
    void setDebugSoDirectory(Object value) { debugSoDirectory = value?.toString() }

    void setProject(Project value) { project = value }

    void setVariant(ApplicationVariant value) { variant = value }

    void setNdkDirectory(String value) { ndkDirectory = value }

    void setConfigFile(ConfigFile value) { configFile = value }

    void setAppVersion(String value) { appVersion = value }

    @TaskAction
    void upload() {
        File root = project.file(debugSoDirectory)
        Map<String, File> entries = [:]
        if (root.isDirectory()) {
            root.eachFileRecurse { File file ->
                if (file.isFile() && file.name.endsWith('.so')) {
                    // For example, root/arm64-v8a/libgame.so is stored as "arm64-v8a/libgame.so".
                    // Backslashes become slashes, so Windows paths give the same zip names.
                    entries.put(root.toPath().relativize(file.toPath()).toString().replace('\\', '/'), file)
                }
            }
        }
        if (entries.isEmpty()) {
            throw new GradleException("No .so file under $root")
        }
        File zip = project.file("${project.buildDir}/outputs/symbol/${variant.dirName}/symbol.zip")
        MappingTask.zip(zip, entries)
        MappingTask.send(configFile, 'symbol', appVersion, variant, zip)
    }
}

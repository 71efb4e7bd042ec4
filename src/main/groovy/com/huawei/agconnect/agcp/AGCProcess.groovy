package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency

/**
 * Registers the plugin's Gradle tasks for one application variant: the constructor reads the
 * Android Gradle plugin version and the config file, and process() later adds the resource,
 * manifest, mapping and symbol steps.
 */
class AGCProcess {
    private final Project mProject
    private final ApplicationVariant mVariant
    /**
     * Each matching classpath dependency overwrites this field, so if more than one is declared,
     * the last one iterated wins.
     */
    private String mGradlePluginVersion
    private VersionAdapter mVersionAdapter
    private ConfigFile configFile

    AGCProcess(Project mProject, ApplicationVariant mVariant){
        // The recorder is set on the logger class, so each new instance replaces the one set by
        // the previous instance.
        AGCLogger.setRecorder(new AgcpRecorder(mProject))
        this.mProject = mProject
        this.mVariant = mVariant

        // Read the Android Gradle plugin version from the root buildscript classpath
        mProject.rootProject.buildscript.getConfigurations().getByName("classpath")
                .getDependencies().each { Dependency dependency ->
            if (dependency.group == 'com.android.tools.build'
                    && dependency.name == 'gradle') mGradlePluginVersion = dependency.version
        }

        // Later version checks in this class read the version back from mVersionAdapter, so
        // construction stops here if the root buildscript does not declare the Android Gradle
        // plugin.
        if (mGradlePluginVersion == null) {
            throw new IllegalStateException("com.android.tools.build:gradle is no set in the root build.gradle file")
        }

        mVersionAdapter = new VersionAdapter(mProject, mVariant, mGradlePluginVersion)

        configFile = new ConfigFile(mProject, mVariant)
    }

    void process() {
        // No tasks are created unless the config file says the plugin applies. checkSDK only logs
        // a warning, and each later step checks its own switch on the agcp extension.
        if (configFile.usePlugin) {
            AGCLogger.warn("The variant: " + mVariant.name + ", Use the json file: " + configFile.configFile)
            checkSDK()
            processRes()
            processManifest()
            processMapping()
            processSymbol()
        } else {
            AGCLogger.warn("The variant: " + mVariant.name + ", There's no json file")
        }
    }

    /**
     * Logs a warning unless the variant's resolved compile classpath contains agconnect-core at
     * version 1.4.1 or later.
     */
    void checkSDK() {
        Boolean showWarnMessage = true
        Configuration compileConfiguration
        // The `<variant>CompileClasspath` name is tried before `_<variant>Compile`. If neither
        // configuration exists, the check is skipped and the warning is always shown.
        if (mProject.configurations.hasProperty("${mVariant.name}CompileClasspath")) {
            compileConfiguration = mProject.configurations."${mVariant.name}CompileClasspath"
        } else if (mProject.configurations.hasProperty("_${mVariant.name}Compile")) {
            compileConfiguration = mProject.configurations."_${mVariant.name}Compile"
        } else {
            compileConfiguration = null
        }

        if (compileConfiguration != null) {
            // Lenient resolution does not fail on dependencies that cannot be resolved. find stops
            // at the first closure that returns true, and only the agconnect-core match returns
            // true.
            compileConfiguration.resolvedConfiguration.lenientConfiguration
                    .allModuleDependencies.find { dependency ->
                def moduleId = dependency.module.id
                if (moduleId.group == "com.huawei.agconnect" && moduleId.name == "agconnect-core") {
                    try {
                        def agconnectCoreVersion = moduleId.version
                        if (agconnectCoreVersion != null && agconnectCoreVersion.endsWith("-SNAPSHOT")) {
                            agconnectCoreVersion = agconnectCoreVersion
                                    .substring(0, agconnectCoreVersion.length() - "-SNAPSHOT".length())
                        }
                        if (GradleVersionTool.compareVersion(agconnectCoreVersion, "1.4.1") >= 0) {
                            showWarnMessage = false
                        }
                    } catch (Exception ignore) {
                    }
                    return true
                }
            }
        }

        if (showWarnMessage) {
            AGCLogger.warn("Please make sure agconnect-core SDK version is 1.4.1.300 or later")
        }
    }

    private void processRes() {
        File agcpGenResDir = mProject.file("${mProject.buildDir}/generated/res/agc/${mVariant.dirName}")

        // The task name comes from the capitalized variant name, so variant "freeDebug" gives
        // "processFreeDebugAGCPlugin". tasks.create throws on a duplicate name, so process() must
        // run only once per variant.
        AGCPluginTask agcpTask = mProject.tasks.create("process${mVariant.name.capitalize()}AGCPlugin", AGCPluginTask)
        agcpTask.setVariant(mVariant)
        agcpTask.setVariantDir(mVariant.dirName)
        agcpTask.setProject(mProject)
        agcpTask.setVersionAdapter(mVersionAdapter)
        agcpTask.setIntermediateDir(agcpGenResDir)
        agcpTask.setConfigFile(configFile)

        AGCPExtension agcpExtension = mProject.extensions.getByName("agcp")
        agcpTask.setEncryption(agcpExtension.encryption)
        agcpTask.setParamFilter(agcpExtension.paramFilter)

        // respondsTo detects at runtime which variant API the installed plugin offers. When the
        // text resource is passed in, the task also depends on it, so the resource is produced
        // before the task reads it.
        if (mVariant.respondsTo("applicationIdTextResource")) {
            agcpTask.setPackageNameXOR2(mVariant.applicationIdTextResource)
            agcpTask.dependsOn mVariant.applicationIdTextResource
        } else {
            agcpTask.setPackageNameXOR1(mVariant.applicationId)
        }

        // The folder is registered as a file collection built by agcpTask, and the merge-resources
        // task is made to depend on agcpTask so the generated values exist before merging. The
        // provider form configures that task lazily.
        if (mVariant.respondsTo("registerGeneratedResFolders")) {
            agcpTask.ext.generatedResFolders = mProject.files(agcpGenResDir).builtBy(agcpTask)
            mVariant.registerGeneratedResFolders(agcpTask.generatedResFolders)
            if (mVariant.respondsTo("getMergeResourcesProvider")) {
                mVariant.mergeResourcesProvider.configure {
                    dependsOn agcpTask
                }
            } else {
                mVariant.mergeResources.dependsOn agcpTask
            }
        } else {
            // Fallback for plugin versions without registerGeneratedResFolders
            mVariant.registerResGeneratingTask(agcpTask, agcpGenResDir)
        }
    }

    void processManifest() {
        AGCPExtension agcpExtension = mProject.extensions.getByName("agcp")
        if (!agcpExtension.manifest) {
            return
        }

        AGCManifestProcess processAGCManifest = new AGCManifestProcess(mProject, mVariant, mVersionAdapter)
        processAGCManifest.setConfigFile(configFile)
        processAGCManifest.process()
    }

    void processMapping() {
        AGCPExtension agcpExtension = mProject.extensions.getByName("agcp")
        if (!agcpExtension.mappingUpload) {
            return
        }
        // Debuggable build types skip the upload unless agcp.debug is set; the same rule applies
        // in processSymbol.
        if (mVariant.buildType.isDebuggable() && !agcpExtension.debug) {
            return
        }

        String appVersion = agcpExtension.appVersion

        // If a DexGuard task exists, the upload hooks onto it and the minify task lookup is
        // skipped.
        Task dexguardTask = getTaskByName("dexguard" + mVariant.name.capitalize())
        if (dexguardTask != null) {
            createUploadMappingTask(dexguardTask, appVersion)
            return
        }

        def proguardType = getProguardType()
        def minifyTaskName
        // For variant "release" with R8 chosen, plugin 3.6.0 or later gives "minifyReleaseWithR8",
        // and earlier versions give "transformClassesAndResourcesWithR8ForRelease". If no task by
        // that name exists, for example when minification is off, no upload task is created.
        if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.6.0") < 0) {
            minifyTaskName = "transformClassesAndResourcesWith${proguardType}For${mVariant.name.capitalize()}"
        } else {
            minifyTaskName = "minify${mVariant.name.capitalize()}With${proguardType}"
        }
        Task minifyTask = getTaskByName(minifyTaskName)
        if (minifyTask != null) {
            createUploadMappingTask(minifyTask, appVersion)
        }
    }

    void processSymbol() {
        AGCPExtension agcpExtension = mProject.extensions.getByName("agcp")
        if (!agcpExtension.symbolUpload) {
            return
        }

        if (mVariant.buildType.isDebuggable() && !agcpExtension.debug) {
            return
        }

        String taskName = "process${mVariant.name.capitalize()}SymbolUpload"
        Task symbolTask
        String debugSoDirectory = agcpExtension.debugSoDirectory
        // A null or empty setting means the .so directory is taken from the native build task
        // instead.
        if (debugSoDirectory == null || debugSoDirectory.isEmpty()) {
            // Take the .so directory from the native build task when none is configured
            Task nativeBuild = getTaskByName("externalNativeBuild${mVariant.name.capitalize()}")
            if (nativeBuild != null) {
                debugSoDirectory = nativeBuild.objFolder
                symbolTask = mProject.tasks.create(taskName, SymbolTask)
                symbolTask.setDebugSoDirectory(debugSoDirectory)
            } else {
                // No configured directory and no native build task means no symbol upload task is
                // created for this variant.
                symbolTask = null
            }
        } else {
            symbolTask = mProject.tasks.create(taskName, SymbolTask)
            symbolTask.setDebugSoDirectory(debugSoDirectory)
        }
        if (symbolTask != null) {
            symbolTask.setGroup("agcp")
            symbolTask.setProject(mProject)
            symbolTask.setVariant(mVariant)
            symbolTask.setNdkDirectory(agcpExtension.ndkDirectory)
            symbolTask.setConfigFile(configFile)
            symbolTask.setAppVersion(agcpExtension.appVersion)
            // Never treat the task as up to date
            symbolTask.outputs.upToDateWhen { false }
        }
    }

    def createUploadMappingTask(Task task, String appVersion) {
        File mappingZip = mProject.file("${mProject.buildDir}/outputs/mapping/${mVariant.dirName}/mapping.zip")

        MappingTask mappingTask = mProject.tasks.create("process${mVariant.name.capitalize()}MappingUpload", MappingTask)
        mappingTask.setGroup("agcp")
        mappingTask.setMappingZip(mappingZip)
        mappingTask.setProject(mProject)
        mappingTask.setVariant(mVariant)
        mappingTask.setConfigFile(configFile)
        mappingTask.setAppVersion(appVersion)
        mappingTask.dependsOn(task)
        // Never treat the task as up to date
        mappingTask.outputs.upToDateWhen { false }

        return dependBuild(mappingTask)
    }

    void dependBuild(Task task) {
        // From plugin 3.3.0 the assemble task is reached through its provider, and get() creates
        // the task if it does not exist yet.
        if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.3.0") >= 0) {
            mVariant.getAssembleProvider().get().dependsOn(task)
        } else {
            mVariant.getAssemble().dependsOn(task)
        }
    }
    /**
     * Returns null instead of throwing when the task is missing, so callers test for null. Only
     * tasks that are already registered when this is called can be found.
     */
    Task getTaskByName(String name) {
        try {
            return mProject.getTasks().getByName(name)
        } catch (UnknownTaskException ignore) {
        }
        return null
    }

    /**
     * Traced cases: below 3.2.0 the result is always "Proguard". From 3.4.0, with android.enableR8
     * unset, the value is null, which differs from 'false', so the result is "R8". The string
     * 'false' keeps "Proguard" on every version, and the string 'true' gives "R8" from 3.2.0 on.
     */
    private getProguardType() {
        String proguardType = "Proguard"
        def enableR8 = null
        if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.2.0") >= 0) {
            String r8
            if (GradleVersionTool.compareVersion(mVersionAdapter.mGradlePluginVersion, "3.4.0") >= 0) {
                r8 = "R8"
            } else {
                r8 = "Proguard"
            }
            // An explicit android.enableR8 property overrides the version default
            enableR8 = mProject.extensions.extraProperties.properties.get('android.enableR8')
            // Only the exact strings 'false' and 'true' are tested. Any other value, including an
            // unset property, falls back to the version default held in r8.
            if ('false' != enableR8) {
                proguardType = ('true' == enableR8 ? 'R8' : r8)
            }
        }
        return proguardType
    }
}

/* Stand-in for the Android Gradle plug-in's application variant, with the members the AGC plug-in calls (see AppPlugin). */
package com.android.build.gradle.api

import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.TaskProvider

interface ApplicationVariant {
    String getName()
    String getDirName()
    String getApplicationId()
    BuildType getBuildType()
    Task getAssemble()
    TaskProvider<Task> getAssembleProvider()
    Task getMergeResources()
    TaskProvider<Task> getMergeResourcesProvider()
    TaskProvider<Task> getProcessManifestProvider()
    File getManifestFile()
    File getMappingFile()
    void registerGeneratedResFolders(FileCollection folders)
    void registerResGeneratingTask(Task task, File... folders)

    interface BuildType {
        boolean isDebuggable()
    }
}

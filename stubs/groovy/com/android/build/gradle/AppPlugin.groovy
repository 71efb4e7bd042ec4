/*
 * Stand-in for the Android Gradle plug-in's application plug-in, which isn't served here. It gives
 * `android.applicationVariants` (debug and release), each with its assemble, merge-resources,
 * manifest and minify tasks. The manifest task copies src/main/AndroidManifest.xml as the merged
 * manifest, and the minify task writes a mapping file; nothing is really built.
 */
package com.android.build.gradle

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.TaskProvider

class AppPlugin implements Plugin<Project> {
    void apply(Project project) {
        AppExtension android = project.extensions.create('android', AppExtension, project)
        // Only debug and release variants exist in this stub; the real plug-in creates a variant
        // for each configured build type and flavor.
        [debug: true, release: false].each { name, debuggable ->
            android.applicationVariants.add(new Variant(project, android, name, debuggable))
        }
    }

    static class AppExtension {
        String applicationId
        final DomainObjectSet<ApplicationVariant> applicationVariants

        AppExtension(Project project) {
            applicationVariants = project.objects.domainObjectSet(ApplicationVariant)
            // This stub defaults the application id to the project's name; the real plug-in takes
            // it from the build configuration.
            applicationId = project.name
        }
    }

    static class Variant implements ApplicationVariant {
        final String name
        final ApplicationVariant.BuildType buildType
        final TaskProvider<Task> assembleProvider, mergeResourcesProvider, processManifestProvider
        final List<FileCollection> generatedResFolders = []
        private final Project project
        private final AppExtension android

        Variant(Project project, AppExtension android, String name, boolean debuggable) {
            this.project = project
            this.android = android
            this.name = name
            this.buildType = { debuggable } as ApplicationVariant.BuildType
            String cap = name.capitalize()
            assembleProvider = project.tasks.register("assemble$cap")
            mergeResourcesProvider = project.tasks.register("merge${cap}Resources")
            processManifestProvider = project.tasks.register("process${cap}Manifest") {
                doLast {
                    manifestFile.parentFile.mkdirs()
                    // This stub copies the main manifest unchanged; the real task merges it with
                    // the build-type, flavor and library manifests.
                    manifestFile.text = project.file('src/main/AndroidManifest.xml').text
                }
            }
            project.tasks.register("minify${cap}WithR8") {
                doLast {
                    mappingFile.parentFile.mkdirs()
                    mappingFile.text = "# mapping of ${android.applicationId} ${name}\n"
                }
            }
        }

        String getDirName() { name }

        String getApplicationId() { android.applicationId }

        Task getAssemble() { assembleProvider.get() }

        Task getMergeResources() { mergeResourcesProvider.get() }

        File getManifestFile() { project.file("${project.buildDir}/intermediates/merged_manifests/$name/AndroidManifest.xml") }

        File getMappingFile() { project.file("${project.buildDir}/outputs/mapping/$name/mapping.txt") }

        void registerGeneratedResFolders(FileCollection folders) { generatedResFolders << folders }

        void registerResGeneratingTask(Task task, File... folders) { generatedResFolders << project.files(folders).builtBy(task) }
    }
}

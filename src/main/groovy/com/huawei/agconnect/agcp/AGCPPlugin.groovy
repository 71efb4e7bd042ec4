package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Creates the `agcp` extension and, once the project is evaluated, processes each application
 * variant of the Android plug-in.
 */
class AGCPPlugin implements Plugin<Project> {
    void apply(Project project) {
        project.extensions.create("agcp", AGCPExtension)
        project.afterEvaluate {
            project.android.applicationVariants.all { ApplicationVariant variant ->
                new AGCProcess(project, variant).process()
            }
        }
    }
}

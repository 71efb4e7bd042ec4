package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project

/**
 * The Android Gradle plug-in version that the project builds with.
 */
class VersionAdapter {
    final Project mProject
    final ApplicationVariant mVariant
    final String mGradlePluginVersion

    VersionAdapter(Project project, ApplicationVariant variant, String gradlePluginVersion) {
        mProject = project
        mVariant = variant
        mGradlePluginVersion = gradlePluginVersion
    }
}

package com.huawei.agconnect.agcp

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the tests and the example: a project whose root buildscript declares the
 * Android Gradle plug-in, with the Android stand-in and this plug-in applied by id.
 */
class AgcpProjects {
    static Project create(File dir, Map json, Closure agcp = {}, boolean declareAgp = true) {
        if (json != null) {
            new File(dir, 'agconnect-services.json').text = new com.google.gson.Gson().toJson(json)
        }
        new File(dir, 'src/main').mkdirs()
        new File(dir, 'src/main/AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.game"><application/></manifest>'
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        if (declareAgp) {
            project.buildscript.configurations.maybeCreate('classpath')
            project.buildscript.dependencies.add('classpath', 'com.android.tools.build:gradle:8.2.0')
        }
        project.pluginManager.apply('com.android.application')
        project.pluginManager.apply('com.huawei.agconnect.agcp')
        project.agcp(agcp)
        // fires the afterEvaluate hooks as Gradle does once the build script has run
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    static Map json(String uploadUrl) {
        return [client : [app_id: '1000123', api_key: 'SECRET-API-KEY', client_secret: 'SECRET-CLIENT', package_name: 'com.example.game'],
                service: [crash: [upload_url: uploadUrl]]]
    }

    static void run(Task task) {
        task.taskDependencies.getDependencies(task).each { run(it) }
        task.actions.each { it.execute(task) }
    }
}

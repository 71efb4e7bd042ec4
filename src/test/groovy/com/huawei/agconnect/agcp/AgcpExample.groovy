/*
 * Runs the plug-in end to end on a temporary project against a local receiver. It builds the
 * release resources and prints the generated values.xml, then runs the mapping upload and prints
 * each request the receiver got.
 */
package com.huawei.agconnect.agcp

import org.gradle.api.Project
import org.junit.Test
import stubs.upload.UploadReceiver

import java.nio.file.Files

/**
 * The plug-in's example (README): mvn test -Dtest=AgcpExample
 */
class AgcpExample {
    @Test
    void run() {
        // Port 0 lets the system pick a free port, which receiver.url reports.
        UploadReceiver receiver = new UploadReceiver(0)
        File dir = Files.createTempDirectory('agcp-example').toFile()
        Project project = AgcpProjects.create(dir, AgcpProjects.json(receiver.url), {
            mappingUpload = true
            appVersion = '1.0'
        })
        AgcpProjects.run(project.tasks.getByName('processReleaseAGCPlugin'))
        println project.file("${project.buildDir}/generated/res/agc/release/values/values.xml").text
        AgcpProjects.run(project.tasks.getByName('processReleaseMappingUpload'))
        receiver.received.each { println "upload receiver got ${it.method} ${it.path}?${it.query}: ${it.body.length} bytes" }
        receiver.stop()
    }
}

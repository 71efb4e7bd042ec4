/*
 * Drives the plug-in through AgcpProjects on fresh temporary folders. Each test builds a project
 * from a config JSON and options, runs a task together with its dependencies, then checks
 * values.xml, the merged manifest or what the local receiver got. Tests that never reach the
 * server pass placeholder upload addresses.
 */
package com.huawei.agconnect.agcp

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.upload.UploadReceiver

import static org.junit.Assert.*

class AgcpPluginTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder()

    // Runs the release resource task and, before it, every task it depends on, then reads the
    // values.xml it wrote.
    private static String values(Project project) {
        AgcpProjects.run(project.tasks.getByName('processReleaseAGCPlugin'))
        return project.file("${project.buildDir}/generated/res/agc/release/values/values.xml").text
    }

    @Test
    void resourceTaskEncryptsOrDropsSecrets() {
        // With encryption left on by default, the names stay readable, but neither the secret
        // strings nor the app id appear as plain text. The key component entry must be present.
        String encrypted = values(AgcpProjects.create(dir.newFolder(), AgcpProjects.json('http://127.0.0.1:1')))
        assertTrue(encrypted.contains('name="client_api_key"'))
        assertTrue(encrypted.contains(SecurityConfig.COMPONENT_2))
        assertFalse(encrypted.contains('SECRET') || encrypted.contains('1000123'))

        // With encryption off, the app id is plain, yet the secrets are still absent, so dropping
        // them does not depend on encryption.
        String plain = values(AgcpProjects.create(dir.newFolder(), AgcpProjects.json('http://127.0.0.1:1'), { encryption = false }))
        assertTrue(plain.contains('<string name="client_app_id" translatable="false">1000123</string>'))
        assertFalse(plain.contains('SECRET'))
    }

    @Test
    void paramFilterRemovesEntriesAndMustBeAJsonArray() {
        String filtered = values(AgcpProjects.create(dir.newFolder(), AgcpProjects.json('u'), {
            encryption = false
            paramFilter = '["/client/package_name"]'
        }))
        assertFalse(filtered.contains('client_package_name'))
        assertTrue(filtered.contains('client_app_id'))

        // A paramFilter that is a JSON object rather than an array must fail when the task runs,
        // not when the project is created.
        Project bad = AgcpProjects.create(dir.newFolder(), AgcpProjects.json('u'), { paramFilter = '{"a":1}' })
        GradleException error = assertThrows(GradleException) { values(bad) }
        assertTrue(error.message.contains('ParamFilter is not a json array'))
    }

    @Test
    void noJsonNoTaskAndNoAgpVersionFails() {
        // A null JSON writes no config file, so no resource task is registered.
        Project none = AgcpProjects.create(dir.newFolder(), null)
        assertNull(none.tasks.findByName('processReleaseAGCPlugin'))

        // Without the declared classpath entry, the failure is raised from the afterEvaluate hook
        // and comes wrapped. The loop walks down to the root cause, whose message is checked.
        Exception error = assertThrows(Exception) { AgcpProjects.create(dir.newFolder(), AgcpProjects.json('u'), {}, false) }
        Throwable cause = error
        while (cause.cause != null) { cause = cause.cause }
        assertTrue(cause.message.contains('com.android.tools.build:gradle is no set'))
    }

    @Test
    void mappingUploadAndManifestAppId() {
        UploadReceiver receiver = new UploadReceiver(0)
        try {
            Project project = AgcpProjects.create(dir.newFolder(), AgcpProjects.json(receiver.url), {
                mappingUpload = true
                appVersion = '1.3.742'
            })
            // Only the release variant gets an upload task; debug gets none.
            assertNull(project.tasks.findByName('processDebugMappingUpload'))
            AgcpProjects.run(project.tasks.getByName('processReleaseMappingUpload'))
            assertEquals(1, receiver.received.size())
            Map upload = receiver.received[0]
            assertEquals('/mapping', upload.path)
            // The expected packageName is the project name because that is the application id this
            // test setup gives.
            assertEquals('appId=1000123&appVersion=1.3.742&packageName=' + project.name, upload.query)
            // The request body must match, byte for byte, the zip written to disk.
            assertArrayEquals(project.file("${project.buildDir}/outputs/mapping/release/mapping.zip").bytes, (byte[]) upload.body)

            AgcpProjects.run(project.tasks.getByName('processReleaseManifest'))
            String manifest = project.android.applicationVariants.find { it.name == 'release' }.manifestFile.text
            assertTrue(manifest.contains('android:value="1000123"'))
        } finally {
            receiver.stop()
        }
    }

    @Test
    void compareVersionByNumericParts() {
        // The parts compare as numbers, not text, so 10 beats 9. A trailing 0 and a suffix after
        // the digits make no difference.
        assertTrue(GradleVersionTool.compareVersion('3.10.0', '3.9.9') > 0)
        assertTrue(GradleVersionTool.compareVersion('3.6', '3.6.1') < 0)
        assertEquals(0, GradleVersionTool.compareVersion('1.4.1', '1.4.1.0'))
        assertEquals(0, GradleVersionTool.compareVersion('3.6.0-alpha01', '3.6.0'))
    }
}

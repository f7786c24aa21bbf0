package org.fennotra.plugins.commands.uploadresulttosw360

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.fennotra.StandIn
import org.fennotra.fennotra
import org.fennotra.put
import org.fennotra.utils.common.httpCall
import org.fennotra.utils.common.jsonMapper

import org.junit.jupiter.api.io.TempDir

class UploadResultToSw360CommandTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an upload creates the components, releases and project once`() {
        val result = dir.put(
            "result.yml",
            """
            analyzer:
              result:
                projects:
                - {id: "Yarn::web:1.0", definition_file_path: package.json,
                   scopes: [{name: dependencies, dependencies: [{id: "NPM::a:1", dependencies: [{id: "NPM::b:2"}]}]}]}
                packages: [{id: "NPM::a:1", declared_licenses: [MIT]}, {id: "NPM::b:2"}]
            """
        )

        StandIn("sw360").use { server ->
            val upload = arrayOf("upload-result-to-sw360", "-i", result, "--sw360-url", "${server.url}/resource/api")

            // Each call reruns the whole upload with token t, so calling it twice checks that the
            // second run finds everything in place.
            fun created() = fennotra(*upload, "--sw360-token", "t").output.lines().filter { it.startsWith("Created") }
            // The second word names the resource kind: a component and a release for each of
            // NPM::a:1 and NPM::b:2, then the one project.
            assertEquals(listOf("components", "releases", "components", "releases", "projects"), created().map { it.split(' ')[1] })
            assertEquals(emptyList(), created())

            val projects = httpCall("GET", "${server.url}/resource/api/projects", null, "Authorization" to "Token t").body()
            val project = jsonMapper.readTree(projects).path("_embedded").path("sw360:projects").single()
            assertEquals(listOf("2", "4"), project.path("releaseIds").map { it.asText() })

            assertContains(fennotra(*upload).stderr, "401: Unauthorized.")
        }
    }
}

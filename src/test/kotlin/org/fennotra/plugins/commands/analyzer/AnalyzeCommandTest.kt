/*
 * Writes Yarn and SwiftPM inputs under in/, runs analyze into out/ and reads back
 * analyzer-result.yml. The first test checks the full shape of projects, scopes, hashes and
 * metadata. The second test covers version 1 pins, lock keys that list several ranges, and a
 * broken definition file.
 */
package org.fennotra.plugins.commands.analyzer

import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.fennotra.fennotra
import org.fennotra.model.Hash
import org.fennotra.model.Identifier
import org.fennotra.model.OrtResult
import org.fennotra.model.VcsInfo
import org.fennotra.model.VcsType
import org.fennotra.model.yamlMapper
import org.fennotra.put

import org.junit.jupiter.api.io.TempDir

class AnalyzeCommandTest {
    @TempDir
    lateinit var dir: File

    private fun analyze(vararg args: Any) = fennotra("analyze", "-i", dir.resolve("in"), "-o", dir.resolve("out"), *args)

    private fun result() = yamlMapper.readValue<OrtResult>(dir.resolve("out/analyzer-result.yml")).analyzer!!.result

    private fun writeYarnProject(path: String, lockfile: String) {
        dir.put(
            "in/$path/package.json",
            """{"name": "web", "version": "1.0.0", "license": "MIT",
                "dependencies": {"lodash": "^4.17.0", "@babel/code-frame": "^7.0.0"}, "devDependencies": {"left-pad": "1.3.0"}}"""
        )
        dir.put("in/$path/yarn.lock", lockfile)
    }

    @Test
    fun `analyze writes the projects and packages of Yarn and SwiftPM`() {
        writeYarnProject(
            "web",
            """
            # yarn lockfile v1

            "@babel/code-frame@^7.0.0":
              version "7.12.13"
              resolved "https://registry.yarnpkg.com/@babel/code-frame/-/code-frame-7.12.13.tgz#dcfc826b"
              integrity sha1-3PyCa+72XnXFDiHTg319lXmN1lg=
              dependencies:
                "js-tokens" "^4.0.0"

            js-tokens@^4.0.0:
              version "4.0.0"
              resolved "https://registry.yarnpkg.com/js-tokens/-/js-tokens-4.0.0.tgz#19203fb5"

            left-pad@1.3.0:
              version "1.3.0"
              resolved "https://registry.yarnpkg.com/left-pad/-/left-pad-1.3.0.tgz#5b8a3a77"

            lodash@^4.17.0:
              version "4.17.21"
              resolved "https://registry.yarnpkg.com/lodash/-/lodash-4.17.21.tgz#679591c5"
            """
        )
        dir.put("in/web/node_modules/lodash/package.json", """{"license": "MIT", "homepage": "https://lodash.com/"}""")
        dir.put(
            "in/ios/Package.resolved",
            """{"pins": [{"identity": "swift-nio", "location": "https://github.com/apple/swift-nio.git",
                "state": {"revision": "abc123", "version": "2.40.0"}}], "version": 2}"""
        )

        // The 2 projects are web and ios. The 5 packages are code-frame, js-tokens, left-pad,
        // lodash and swift-nio.
        assertContains(analyze().output, "Found 2 projects and 5 packages")

        val result = result()
        // Expects the SwiftPM project to come before the Yarn one.
        val (swift, yarn) = result.projects
        assertEquals("SwiftPM::ios:", swift.id.toString())
        assertEquals(listOf("Swift::github.com/apple/swift-nio:2.40.0"), swift.scopes.single().dependencies.map { it.id.toString() })
        assertEquals("Yarn::web:1.0.0" to setOf("MIT"), yarn.id.toString() to yarn.declaredLicenses)
        val (dependencies, devDependencies) = yarn.scopes
        // The roots keep the manifest's order, with lodash before @babel. js-tokens appears as a
        // child because of the lock entry's dependencies.
        assertEquals(
            listOf("NPM::lodash:4.17.21" to emptyList(), "NPM:@babel:code-frame:7.12.13" to listOf("NPM::js-tokens:4.0.0")),
            dependencies.dependencies.map { it.id.toString() to it.dependencies.map { child -> child.id.toString() } }
        )
        assertEquals(listOf("NPM::left-pad:1.3.0"), devDependencies.dependencies.map { it.id.toString() })

        val packages = result.packages.associateBy { it.id.toString() }
        val babel = packages.getValue("NPM:@babel:code-frame:7.12.13").sourceArtifact!!
        assertEquals("https://registry.yarnpkg.com/@babel/code-frame/-/code-frame-7.12.13.tgz", babel.url)
        // The sha1 integrity is decoded to hex and takes precedence over the "#dcfc826b" fragment.
        assertEquals(Hash("dcfc826beef65e75c50e21d3837d7d95798dd658", "SHA-1"), babel.hash)
        // js-tokens has no integrity, so its fragment becomes the SHA-1 hash.
        assertEquals(Hash("19203fb5", "SHA-1"), packages.getValue("NPM::js-tokens:4.0.0").sourceArtifact!!.hash)
        // Only lodash has an installed manifest under node_modules.
        assertEquals("https://lodash.com/" to setOf("MIT"), packages.getValue("NPM::lodash:4.17.21").let { it.homepageUrl to it.declaredLicenses })
        assertEquals(
            VcsInfo(VcsType.GIT, "https://github.com/apple/swift-nio.git", "abc123"),
            packages.getValue("Swift::github.com/apple/swift-nio:2.40.0").vcs
        )
    }

    @Test
    fun `version 1 pins, keys with several ranges and broken definition files are read`() {
        dir.put(
            "in/app/Package.resolved",
            """{"object": {"pins": [{"package": "Nimble", "repositoryURL": "https://github.com/Quick/Nimble",
                "state": {"branch": null, "revision": "def456", "version": null}}]}, "version": 1}"""
        )
        // Both comma-joined keys share one entry, so left-pad and lodash both resolve to 1.0.0.
        // There are no resolved or integrity lines.
        writeYarnProject(
            "web",
            """
            "@babel/code-frame@^6.0.0", "@babel/code-frame@^7.0.0":
              version "7.12.13"
            left-pad@1.3.0, lodash@^4.17.0:
              version "1.0.0"
            """
        )
        // The JSON is truncated. The empty yarn.lock only makes the directory's package.json
        // claimed.
        dir.put("in/broken/package.json", """{"name": """)
        dir.put("in/broken/yarn.lock", "")

        analyze()

        val result = result()
        // The pin has a null version, so the revision def456 becomes the version. Expects this
        // Swift package first.
        assertEquals(listOf(Identifier("Swift", "", "github.com/Quick/Nimble", "def456")), result.packages.take(1).map { it.id })
        // Sorted because the order of the Yarn packages is not asserted here.
        assertEquals(
            listOf("NPM::left-pad:1.0.0", "NPM::lodash:1.0.0", "NPM:@babel:code-frame:7.12.13"),
            result.packages.drop(1).map { it.id.toString() }.sorted()
        )
        // The broken file gives exactly one issue that names its path, while the other projects
        // are still analyzed.
        assertContains(result.issues.single(), "broken/package.json: ")
    }
}

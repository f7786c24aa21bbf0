package org.fennotra.plugins.packagecurationproviders.clearlydefined

import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.fennotra.StandIn
import org.fennotra.fennotra
import org.fennotra.model.OrtResult
import org.fennotra.model.VcsInfo
import org.fennotra.model.VcsType
import org.fennotra.model.yamlMapper
import org.fennotra.put

import org.junit.jupiter.api.io.TempDir

class ClearlyDefinedPackageCurationProviderTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `analyze applies the curations of definitions that reach the minimum score`() {
        dir.put("in/web/package.json", """{"name": "web", "dependencies": {"lodash": "^4.17.0"}}""")
        dir.put("in/web/yarn.lock", "lodash@^4.17.0:\n  version \"4.17.21\"")
        val nio = "https://github.com/apple/swift-nio.git"
        dir.put("in/ios/Package.resolved", """{"pins": [{"location": "$nio", "state": {"revision": "abc"}}], "version": 2}""")
        val location = mapOf("type" to "git", "provider" to "github", "name" to "lodash", "revision" to "f299b5", "url" to "https://x/l.git")
        // Keys are ClearlyDefined coordinates (type/provider/namespace/name/revision). Lodash
        // scores 80, which passes the minimum of 50. Swift-nio scores 49, which falls short, so
        // its GPL-2.0 is ignored.
        val definitions = mapOf(
            "npm/npmjs/-/lodash/4.17.21" to mapOf(
                "described" to mapOf("projectWebsite" to "https://lodash.com/", "sourceLocation" to location),
                "licensed" to mapOf("declared" to "MIT", "score" to mapOf("total" to 80))
            ),
            "git/github/apple/swift-nio/abc" to mapOf("licensed" to mapOf("declared" to "GPL-2.0", "score" to mapOf("total" to 49)))
        )

        StandIn("clearlydefined", definitions).use { server ->
            val args = listOf("-P", "ClearlyDefined.serverUrl=${server.url}", "-P", "ClearlyDefined.minTotalLicenseScore=50")
            fennotra("analyze", "-i", dir.resolve("in"), "-o", dir, "--curations-provider", "ClearlyDefined", *args.toTypedArray())
        }

        // The destructuring relies on the order of packages in the written result: the Swift
        // package comes first and lodash second.
        val (swift, lodash) = yamlMapper.readValue<OrtResult>(dir.resolve("analyzer-result.yml")).analyzer!!.result.packages
        assertEquals(listOf("MIT", "https://lodash.com/"), listOf(lodash.concludedLicense, lodash.homepageUrl))
        // The curated source location replaces the VCS info that analysis of the lockfile would
        // give lodash.
        assertEquals(VcsInfo(VcsType.GIT, "https://x/l.git", "f299b5"), lodash.vcs)
        // With its curation skipped, swift-nio keeps no concluded license and the VCS info taken
        // from its Package.resolved pin.
        assertEquals(null to VcsInfo(VcsType.GIT, nio, "abc"), swift.concludedLicense to swift.vcs)
    }

    @Test
    fun `an unknown curations provider is refused`() {
        val result = fennotra("analyze", "-i", dir, "-o", dir, "--curations-provider", "Unknown")

        // Status 1 and the list of valid choices show that the name is checked against the known
        // providers.
        assertEquals(1, result.statusCode)
        assertContains(result.stderr, "invalid choice: Unknown. (choose from ClearlyDefined)")
    }
}

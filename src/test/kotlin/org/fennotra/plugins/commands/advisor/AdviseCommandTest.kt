/*
 * Runs advise on a result that has two versions of one npm package, against a local server started
 * by StandIn that serves a single record affecting only version 1.0. It then checks both the
 * console count and the advisor results in advisor-result.yml.
 */
package org.fennotra.plugins.commands.advisor

import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.fennotra.StandIn
import org.fennotra.fennotra
import org.fennotra.model.Identifier
import org.fennotra.model.OrtResult
import org.fennotra.model.Vulnerability
import org.fennotra.model.yamlMapper
import org.fennotra.put

import org.junit.jupiter.api.io.TempDir

class AdviseCommandTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `advise adds the vulnerabilities of the listed package versions`() {
        val record = mapOf(
            "id" to "GHSA-1",
            "summary" to "Prototype pollution",
            "affected" to listOf(mapOf("package" to mapOf("name" to "@types/lodash", "ecosystem" to "npm"), "versions" to listOf("1.0"))),
            "references" to listOf(mapOf("url" to "https://example.com/1"))
        )
        // Ids are type:namespace:name:version, so "@types" is the namespace here.
        val result = dir.put("result.yml", "analyzer: {result: {packages: [{id: 'NPM:@types:lodash:1.0'}, {id: 'NPM:@types:lodash:2.0'}]}}")

        // The server runs only inside use and is destroyed after the command returns.
        val output = StandIn("osv", listOf(record)).use { fennotra("advise", "-i", result, "-o", dir, "--server-url", it.url).output }

        assertContains(output, "1 packages have vulnerabilities.")
        val advisor = yamlMapper.readValue<OrtResult>(dir.resolve("advisor-result.yml")).advisor!!
        val vulnerability = Vulnerability("GHSA-1", "Prototype pollution", listOf("https://example.com/1"))
        // Version 2.0 must be absent because the record lists only "1.0".
        assertEquals(mapOf(Identifier("NPM", "@types", "lodash", "1.0") to listOf(vulnerability)), advisor.results)
    }
}

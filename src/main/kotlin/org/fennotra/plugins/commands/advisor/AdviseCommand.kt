/*
 * Adds vulnerability data to an analyzer result. It reads the result file, queries a vulnerability
 * service once for each package, and writes the result back with an advisor run attached. Each
 * package query runs under attempt, so a failing package is reported and the rest go on. finish
 * then ends with status 1 if any query failed.
 */
package org.fennotra.plugins.commands.advisor

import com.fasterxml.jackson.module.kotlin.readValue

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.file

import org.fennotra.model.AdvisorRun
import org.fennotra.model.Identifier
import org.fennotra.model.OrtResult
import org.fennotra.model.Vulnerability
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.utils.common.httpCall
import org.fennotra.utils.common.jsonMapper

class AdviseCommand(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    private val ortFile by option("-i", "--ort-file", help = "The analyzer result file.")
        .file(mustExist = true, canBeDir = false).required()
    private val outputDir by option("-o", "--output-dir", help = "The directory to write the advisor result to.")
        .file(canBeFile = false).required()
    private val serverUrl by option("--server-url", help = "The URL of the vulnerability service (OSV's API).")
        .default("https://api.osv.dev")

    override fun run() {
        val ortResult = yamlMapper.readValue<OrtResult>(ortFile)
        // A linked map keeps the packages in the order the result lists them.
        val results = linkedMapOf<Identifier, List<Vulnerability>>()

        // A result without an analyzer run has no packages, which gives an empty advisor run.
        ortResult.analyzer?.result?.packages.orEmpty().forEach { pkg ->
            attempt(pkg.id) { queryVulnerabilities(pkg.id).takeIf { it.isNotEmpty() }?.let { results[pkg.id] = it } }
        }

        outputDir.mkdirs()
        // copy keeps the analyzer and scanner runs and replaces only the advisor run.
        yamlMapper.writeValue(outputDir.resolve("advisor-result.yml"), ortResult.copy(advisor = AdvisorRun(results)))
        echo("${results.size} packages have vulnerabilities.")
        // Called last, so the file is written even when some queries failed.
        finish()
    }

    private fun queryVulnerabilities(id: Identifier): List<Vulnerability> {
        // Example: namespace @types and name node give @types/node; an empty namespace gives the
        // bare name.
        val name = if (id.namespace.isEmpty()) id.name else "${id.namespace}/${id.name}"
        // Any type other than the two mapped ones is sent unchanged as the ecosystem.
        val ecosystem = mapOf("NPM" to "npm", "Swift" to "SwiftURL")[id.type] ?: id.type
        val query = mapOf("package" to mapOf("name" to name, "ecosystem" to ecosystem), "version" to id.version)
        val response = httpCall("POST", "$serverUrl/v1/query", query)
        // Any status other than 200 throws, and attempt turns that into a reported failure for
        // this package.
        check(response.statusCode() == 200) { "The query failed with status ${response.statusCode()}." }

        // path returns a missing node instead of null. So a reply without vulns gives an empty
        // list, and absent fields become empty text.
        return jsonMapper.readTree(response.body()).path("vulns").map { vulnerability ->
            Vulnerability(
                vulnerability.path("id").asText(),
                vulnerability.path("summary").asText(),
                vulnerability.path("references").map { it.path("url").asText() }
            )
        }
    }
}

/*
 * Picks the scan results whose scanner name equals FossId, ignoring case, and that carry a
 * "scancode" in their additional data. For each one it posts a generate_report request to
 * serverUrl/api.php and writes the raw answer into the output directory. Each scan gets its own
 * Result, so one failing scan does not stop the others.
 */
package org.fennotra.plugins.reporters.fossid

import java.io.File

import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.Secret
import org.fennotra.reporter.Reporter
import org.fennotra.reporter.ReporterInput
import org.fennotra.utils.common.httpCall
import org.fennotra.utils.common.jsonMapper

data class FossIdReporterConfig(
    val serverUrl: String,
    val apiKey: Secret,
    val user: Secret,
    val reportType: String,
    val selectionType: String
)

/**
 * Has the FossID server generate a report of each FossID scan in the result.
 */
class FossIdReporter(override val descriptor: PluginDescriptor, private val config: FossIdReporterConfig) : Reporter {
    override fun generateReport(input: ReporterInput, outputDir: File): List<Result<File>> =
        input.ortResult.scanner?.scanResults.orEmpty()
            .filter { it.scanner.name.equals("FossId", ignoreCase = true) }
            .mapNotNull { it.additionalData["scancode"] }
            .map { scanCode -> runCatching { generateReport(scanCode, outputDir) } }

    private fun generateReport(scanCode: String, outputDir: File): File {
        val data = mapOf(
            "username" to config.user.value,
            "key" to config.apiKey.value,
            "scan_code" to scanCode,
            "report_type" to config.reportType,
            "selection_type" to config.selectionType
        )
        val request = mapOf("action" to "generate_report", "group" to "scans", "data" to data)
        val body = httpCall("POST", "${config.serverUrl}/api.php", request).body()

        // The answer counts as an error only if it parses as JSON with status "0". A body that is
        // not JSON passes as the report itself.
        val error = runCatching { jsonMapper.readTree(body) }.getOrNull()?.takeIf { it.path("status").asText() == "0" }
        check(error == null) { "FossID could not report scan $scanCode: ${error?.path("error")?.asText()}" }

        // The file name comes from the scan code and the lowercased report type, so scan "two"
        // with XLSX gives fossid-two.xlsx.
        return outputDir.resolve("fossid-$scanCode.${config.reportType.lowercase()}").apply { writeBytes(body) }
    }
}

package org.fennotra.reporter

import java.io.File

import org.fennotra.model.OrtResult
import org.fennotra.model.licenses.LicenseClassifications
import org.fennotra.plugins.api.Plugin
import org.fennotra.plugins.api.PluginFactory

interface Reporter : Plugin {
    /** Write the reports for [input] into [outputDir]; one written file or failure each. */
    fun generateReport(input: ReporterInput, outputDir: File): List<Result<File>>
}

interface ReporterFactory : PluginFactory<Reporter>

data class ReporterInput(
    val ortResult: OrtResult,
    val licenseClassifications: LicenseClassifications,
    val copyrightGarbage: Set<String>,
    /** The text of a license id, if any is known. */
    val licenseText: (String) -> String?,
    /** The text that tells how to fix an issue, if any. */
    val howToFixText: (String) -> String?
)

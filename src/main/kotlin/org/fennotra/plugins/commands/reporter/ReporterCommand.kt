package org.fennotra.plugins.commands.reporter

import com.fasterxml.jackson.module.kotlin.readValue

import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.split
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.file

import java.io.File

import org.fennotra.model.OrtResult
import org.fennotra.model.licenses.LicenseClassifications
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginFactory
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.plugins.commands.api.convertWith
import org.fennotra.plugins.licensefactproviders.api.LicenseFactProviderFactory
import org.fennotra.reporter.ReporterFactory
import org.fennotra.reporter.ReporterInput
import org.fennotra.utils.common.evalKotlinScript
import org.fennotra.utils.common.expandTilde

class ReporterCommand(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    private val ortFile by option("--ort-file", "-i", help = "The result file to report on.")
        .convertWith<String>(::OrtFileTransform).file(mustExist = true, canBeDir = false)
        .convert { it.absoluteFile.normalize() }.required()
    private val outputDir by option("--output-dir", "-o", help = "The directory to write the reports to.")
        .file(canBeFile = false).required()
    private val reportFormats by option("--report-formats", "-f", help = "The ids of the reporters to run, separated by commas.")
        .choice(PluginFactory.getAll<ReporterFactory>(), ignoreCase = true).split(",").required()
    private val customLicenseTextsDir by option(
        "--custom-license-texts-dir",
        help = "A directory of license texts, each in a file named by its license id."
    ).convertWith<String>(::CustomLicenseTextsDirTransform, CustomLicenseTextsDirMetavar).file(mustExist = true, canBeFile = false)
        .convertWith<File>(::CustomLicenseTextsDirFileTransform, CustomLicenseTextsDirFileMetavar)
    private val howToFixTextProviderScript by option(
        "--how-to-fix-text-provider-script",
        help = "A Kotlin script whose last expression gives the how-to-fix text of an issue."
    ).convertWith<String>(::HowToFixTextProviderScriptTransform, HowToFixTextProviderScriptMetavar)
        .file(mustExist = true, canBeDir = false)
        .convertWith<File>(::HowToFixTextProviderScriptFileTransform, HowToFixTextProviderScriptFileMetavar)
    private val licenseClassificationsFile by option("--license-classifications-file", help = "The license classifications file.")
        .convertWith<String>(::LicenseClassificationsFileTransform, LicenseClassificationsFileMetavar)
        .file(mustExist = true, canBeDir = false)
        .convertWith<File>(::LicenseClassificationsFileFileTransform, LicenseClassificationsFileFileMetavar)
    /**
     * The text passes through expandTilde before the existence check.
     */
    private val copyrightGarbageFile by option("--copyright-garbage-file", help = "The copyright garbage file.")
        .convert { it.expandTilde() }.file(mustExist = true, canBeDir = false)
        .convertWith<File>(::CopyrightGarbageFileTransform, CopyrightGarbageFileMetavar)
    private val pluginOptions by pluginOptions()

    override fun run() {
        // Every registered license fact provider is created, whether or not a reporter asks for
        // license texts.
        val licenseFactProviders = PluginFactory.getAll<LicenseFactProviderFactory>().values
            .map { it.create(it.descriptor.configFrom(pluginOptions)) }

        @Suppress("UNCHECKED_CAST")
        val input = ReporterInput(
            yamlMapper.readValue<OrtResult>(ortFile),
            licenseClassificationsFile?.let { yamlMapper.readValue<LicenseClassifications>(it) } ?: LicenseClassifications(),
            copyrightGarbageFile?.let { file -> yamlMapper.readTree(file).path("items").map { it.asText() }.toSet() }.orEmpty(),
            { id ->
                customLicenseTextsDir?.resolve(id)?.takeIf { it.isFile }?.readText()
                    ?: licenseFactProviders.firstNotNullOfOrNull { it.getLicenseText(id) }
            },
            howToFixTextProviderScript?.let { evalKotlinScript(it.readText()) as (String) -> String? } ?: { null }
        )

        outputDir.mkdirs()
        // Reporters run in the listed order, and all write into the same output directory.
        reportFormats.forEach { factory ->
            val id = factory.descriptor.id
            attempt(id) {
                // generateReport returns one Result per report. Each is unwrapped under its own
                // attempt, so a failed report is reported and the rest are still printed.
                factory.create(factory.descriptor.configFrom(pluginOptions)).generateReport(input, outputDir).forEach { report ->
                    attempt(id) { echo("Wrote ${report.getOrThrow()}.") }
                }
            }
        }

        finish()
    }
}

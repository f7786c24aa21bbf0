package org.fennotra.plugins.commands.reporter

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

import org.fennotra.StandIn
import org.fennotra.fennotra
import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.put
import org.fennotra.reporter.Reporter
import org.fennotra.reporter.ReporterFactory
import org.fennotra.reporter.ReporterInput

import org.junit.jupiter.api.io.TempDir

/** A reporter that keeps the input that the command hands it. */
class InputReporterFactory : ReporterFactory {
    override val descriptor = PluginDescriptor("Input", "Input", "Keeps its input.", emptyList())

    override fun create(config: PluginConfig) = object : Reporter {
        override val descriptor = this@InputReporterFactory.descriptor

        // Writes no files and only records the input for the test to read afterwards.
        override fun generateReport(input: ReporterInput, outputDir: File) = emptyList<Result<File>>().also { lastInput = input }
    }

    companion object {
        /**
         * Shared by every test in the run and only ever overwritten, never reset.
         */
        var lastInput: ReporterInput? = null
    }
}

class ReporterCommandTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `report writes the FossID reports of the FossID scans`() {
        // Both FossId spellings count, and the ScanCode result must be skipped.
        val result = dir.put(
            "result.yml",
            """
            scanner:
              scan_results:
              - {scanner: {name: FossId}, additional_data: {scancode: one}}
              - {scanner: {name: FOSSID}, additional_data: {scancode: two}}
              - {scanner: {name: ScanCode}, additional_data: {scancode: three}}
            """
        )

        StandIn("fossid").use { server ->
            val report = listOf("report", "-i", result, "-o", dir.resolve("out"), "-f", "fossid", "-P", "FossID.serverUrl=${server.url}")

            // Without the apiKey option, an error naming the option is expected on stderr.
            assertContains(fennotra(*report.toTypedArray(), "-P", "FossID.user=u").stderr, "FossID: Option apiKey is required but not set.")

            fennotra(*report.toTypedArray(), "-P", "FossID.user=u", "-P", "FossID.apiKey=k")
        }

        // Only scans one and two produce files.
        assertEquals(listOf("fossid-one.xlsx", "fossid-two.xlsx"), dir.resolve("out").list()!!.sorted())
        // The test expects the report type XLSX and the selection INCLUDE_ALL_LICENSES even though
        // neither option is given.
        assertEquals("Report of scan two: XLSX, INCLUDE_ALL_LICENSES\n", dir.resolve("out/fossid-two.xlsx").readText())
    }

    @Test
    fun `the report input has the license texts, the how-to-fix texts and the given files`() {
        // The custom texts directory is the parent of the Apache-2.0 file. In the script, \$
        // leaves a literal $issue for the script to interpolate.
        fennotra(
            "report", "-i", dir.put("result.yml", "{}"), "-o", dir, "-f", "input",
            "--custom-license-texts-dir", dir.put("texts/Apache-2.0", "Our Apache text").parentFile,
            "--how-to-fix-text-provider-script", dir.put("fix.kts", "{ issue: String -> \"Fix \$issue\" }"),
            "--license-classifications-file", dir.put("lc.yml", "categorizations: [{id: MIT}]"),
            "--copyright-garbage-file", dir.put("garbage.yml", "items: [Copyright (c) nobody]")
        )

        val input = InputReporterFactory.lastInput!!
        // The custom file supplies the text for Apache-2.0.
        assertEquals("Our Apache text", input.licenseText("Apache-2.0"))
        // MIT has no custom file but still gets a text.
        assertContains(input.licenseText("MIT")!!, "Permission is hereby granted")
        // An id that is known nowhere gives null.
        assertNull(input.licenseText("Unknown-1.0"))
        // The script evaluates to a lambda, and that lambda serves as howToFixText.
        assertEquals("Fix it", input.howToFixText("it"))
        assertEquals(listOf("MIT"), input.licenseClassifications.categorizations.map { it.id })
        assertEquals(setOf("Copyright (c) nobody"), input.copyrightGarbage)
    }
}

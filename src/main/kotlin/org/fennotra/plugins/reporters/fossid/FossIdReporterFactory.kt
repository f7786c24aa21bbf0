/*
 * Builds FossIdReporter instances either from a generic plugin configuration or from typed
 * arguments. Both paths produce a FossIdReporterConfig that is paired with the single shared
 * descriptor. The descriptor declares five options: serverUrl, apiKey and user are required, while
 * reportType and selectionType fall back to defaults. The default strings appear in three places:
 * the descriptor, the companion create parameters and the fallbacks in the config-based create.
 * Changing one default means changing all three.
 */
package org.fennotra.plugins.reporters.fossid

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginOption
import org.fennotra.plugins.api.PluginOptionType
import org.fennotra.plugins.api.Secret
import org.fennotra.reporter.ReporterFactory

class FossIdReporterFactory : ReporterFactory {
    companion object {
        /**
         * Declares apiKey and user as SECRET options, so the config-based create reads them from
         * the secrets map rather than the plain options map.
         */
        val descriptor = PluginDescriptor(
            id = "FossID",
            displayName = "FossID",
            description = "Export reports from FossID.",
            options = listOf(
                PluginOption(
                    name = "serverUrl",
                    description = "The URL of the FossID server to connect to.",
                    type = PluginOptionType.STRING,
                    defaultValue = null,
                    aliases = emptyList(),
                    isNullable = false,
                    isRequired = true
                ),
                PluginOption(
                    name = "apiKey",
                    description = "The API key to use for authentication.",
                    type = PluginOptionType.SECRET,
                    defaultValue = null,
                    aliases = emptyList(),
                    isNullable = false,
                    isRequired = true
                ),
                PluginOption(
                    name = "user",
                    description = "The user to authenticate as.",
                    type = PluginOptionType.SECRET,
                    defaultValue = null,
                    aliases = emptyList(),
                    isNullable = false,
                    isRequired = true
                ),
                PluginOption(
                    name = "reportType",
                    description = "The type of report to generate. See [ReportType].",
                    type = PluginOptionType.STRING,
                    defaultValue = "XLSX",
                    aliases = emptyList(),
                    isNullable = false,
                    isRequired = false
                ),
                PluginOption(
                    name = "selectionType",
                    description = "The type of selection to use. Allowed values are \"INCLUDE_ALL_LICENSES\", " +
                        "\"INCLUDE_COPYLEFT\", \"INCLUDE_FOSS\", and\n \"INCLUDE_MARKED_LICENSES\".",
                    type = PluginOptionType.STRING,
                    defaultValue = "INCLUDE_ALL_LICENSES",
                    aliases = emptyList(),
                    isNullable = false,
                    isRequired = false
                )
            )
        )

        /**
         * Builds a reporter for callers that already hold Secret values; it does no map lookups,
         * so a missing option cannot cause it to throw.
         */
        fun create(
            serverUrl: String,
            apiKey: Secret,
            user: Secret,
            reportType: String = "XLSX",
            selectionType: String = "INCLUDE_ALL_LICENSES"
        ): FossIdReporter {
            val config = FossIdReporterConfig(
                serverUrl = serverUrl,
                apiKey = apiKey,
                user = user,
                reportType = reportType,
                selectionType = selectionType
            )
            // Passes the companion descriptor, so reporters from either creation path carry the
            // same descriptor instance.
            return FossIdReporter(descriptor, config)
        }
    }

    /**
     * Refers to the companion object instead of building a copy, so the factory and its reporters
     * share one descriptor.
     */
    override val descriptor = FossIdReporterFactory.descriptor

    override fun create(config: PluginConfig): FossIdReporter {
        // A missing required key fails at once with an IllegalStateException naming the option,
        // before any reporter is built.
        val serverUrl = config.options["serverUrl"] ?: throw IllegalStateException("Option serverUrl is required but not set.")
        val apiKey = config.secrets["apiKey"] ?: throw IllegalStateException("Option apiKey is required but not set.")
        val user = config.secrets["user"] ?: throw IllegalStateException("Option user is required but not set.")
        // Absent optional keys take the same defaults as the descriptor; for example, with no
        // reportType entry the value is "XLSX". Values that are present are forwarded unchanged as
        // strings.
        val reportType = config.options["reportType"] ?: "XLSX"
        val selectionType = config.options["selectionType"] ?: "INCLUDE_ALL_LICENSES"

        // Wraps the raw secret values from the map in Secret here, matching the companion path,
        // which receives them already wrapped.
        val reporterConfig = FossIdReporterConfig(
            serverUrl = serverUrl,
            apiKey = Secret(apiKey),
            user = Secret(user),
            reportType = reportType,
            selectionType = selectionType
        )

        return FossIdReporter(
            descriptor = FossIdReporterFactory.descriptor,
            config = reporterConfig
        )
    }
}

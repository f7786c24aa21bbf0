/*
 * Builds ClearlyDefined curation providers, either from a plugin configuration or directly from
 * Kotlin arguments. Both paths share one descriptor, whose option names and defaults match the
 * parameters of the companion's create function. Each path wraps the server URL and the minimum
 * score in a provider config.
 */
package org.fennotra.plugins.packagecurationproviders.clearlydefined

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginOption
import org.fennotra.plugins.api.PluginOptionType
import org.fennotra.plugins.api.parseIntegerOption
import org.fennotra.plugins.api.parseStringOption
import org.fennotra.plugins.packagecurationproviders.api.PackageCurationProviderFactory

/**
 * The factory for the package curation provider that retrieves package curations from the ClearlyDefined service.
 */
class ClearlyDefinedPackageCurationProviderFactory : PackageCurationProviderFactory {
    /**
     * Holds the descriptor and a create function for callers that pass settings as arguments
     * rather than as a PluginConfig.
     */
    companion object {
        /**
         * Declares serverUrl as a string and minTotalLicenseScore as an integer. Its default of 0
         * accepts any definition whose total score is 0 or more, because the provider keeps scores
         * at or above the minimum.
         */
        val descriptor = PluginDescriptor(
            id = "ClearlyDefined",
            displayName = "ClearlyDefined",
            description = "Provides package curation data from the ClearlyDefined service.",
            documentationUrl =
                "A provider for curated package metadata from the [ClearlyDefined](https://clearlydefined.io/) " +
                    "service.",
            options = listOf(
                PluginOption(
                    name = "serverUrl",
                    description = "The URL of the ClearlyDefined server to use.",
                    type = PluginOptionType.STRING,
                    defaultValue = "https://api.clearlydefined.io"
                ),
                PluginOption(
                    name = "minTotalLicenseScore",
                    description = "The minimum total score for a curation to be accepted. " +
                        "Must lie within 0 to 100.",
                    type = PluginOptionType.INTEGER,
                    defaultValue = "0"
                )
            )
        )

        /**
         * Create a new [ClearlyDefinedPackageCurationProvider] from the specified [serverUrl], and
         * [minTotalLicenseScore].
         */
        fun create(
            serverUrl: String = "https://api.clearlydefined.io",
            minTotalLicenseScore: Int = 0
        ) = ClearlyDefinedPackageCurationProvider(
            descriptor = descriptor,
            config = ClearlyDefinedPackageCurationProviderConfig(
                serverUrl = serverUrl,
                minTotalLicenseScore = minTotalLicenseScore
            )
        )
    }

    /**
     * Uses the companion's single descriptor instance, so a provider from either creation path
     * carries the same object.
     */
    override val descriptor = Companion.descriptor

    /**
     * Reads both options by the names declared in the descriptor, so renaming an option there
     * needs the same change here.
     */
    override fun create(config: PluginConfig) = ClearlyDefinedPackageCurationProvider(
        descriptor = descriptor,
        config = ClearlyDefinedPackageCurationProviderConfig(
            serverUrl = parseStringOption("serverUrl", config),
            minTotalLicenseScore = parseIntegerOption("minTotalLicenseScore", config)
        )
    )
}

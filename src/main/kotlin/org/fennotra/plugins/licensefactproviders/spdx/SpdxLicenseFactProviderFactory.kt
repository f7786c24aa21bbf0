package org.fennotra.plugins.licensefactproviders.spdx

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.licensefactproviders.api.LicenseFactProviderFactory

class SpdxLicenseFactProviderFactory : LicenseFactProviderFactory {
    /**
     * Delegates to the companion property, so every factory instance returns that same descriptor
     * object.
     */
    override val descriptor by Companion::descriptor

    override fun create(config: PluginConfig) = SpdxLicenseFactProvider(descriptor)

    companion object {
        val descriptor = PluginDescriptor(
            "SPDX",
            "SPDX License Fact Provider",
            "A provider for SPDX license facts.",
            emptyList()
        )

        // Lets callers get a provider without a factory instance or a PluginConfig.
        fun create() = SpdxLicenseFactProvider(Companion.descriptor)
    }
}

/*
 * A plugin that returns a license's text by id, or null if none is known, and its factory type.
 */
package org.fennotra.plugins.licensefactproviders.api

import org.fennotra.plugins.api.Plugin
import org.fennotra.plugins.api.PluginFactory

interface LicenseFactProvider : Plugin {
    fun getLicenseText(licenseId: String): String?
}

interface LicenseFactProviderFactory : PluginFactory<LicenseFactProvider>

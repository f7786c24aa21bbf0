package org.fennotra.plugins.licensefactproviders.spdx

import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.licensefactproviders.api.LicenseFactProvider

import org.spdx.library.ListedLicenses
import org.spdx.library.SpdxModelFactory

/**
 * The license texts of the SPDX license list that the SPDX library ships, without the network.
 */
class SpdxLicenseFactProvider(override val descriptor: PluginDescriptor) : LicenseFactProvider {
    private val licenses by lazy {
        System.setProperty("SPDXParser.OnlyUseLocalLicenses", "true")
        SpdxModelFactory.init()
        ListedLicenses.getListedLicenses()
    }

    override fun getLicenseText(licenseId: String): String? =
        licenses.takeIf { it.isSpdxListedLicenseId(licenseId) }?.getListedLicenseByIdCompatV2(licenseId)?.licenseText
}

/*
 * A plugin that maps a collection of packages to curations for them, and the factory type that
 * creates such plugins.
 */
package org.fennotra.plugins.packagecurationproviders.api

import org.fennotra.model.Package
import org.fennotra.model.PackageCuration
import org.fennotra.plugins.api.Plugin
import org.fennotra.plugins.api.PluginFactory

interface PackageCurationProvider : Plugin {
    fun getPackageCurations(packages: Collection<Package>): List<PackageCuration>
}

interface PackageCurationProviderFactory : PluginFactory<PackageCurationProvider>

/*
 * Creates SwiftPm package managers, either through the PackageManagerFactory interface or directly
 * through the companion, with both paths handing over one shared descriptor.
 */
package org.fennotra.plugins.packagemanagers.swiftpm

import org.fennotra.analyzer.PackageManagerFactory
import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor

class SwiftPmFactory : PackageManagerFactory {
    /**
     * Delegating to the companion property means every factory instance returns the same
     * descriptor object.
     */
    override val descriptor by Companion::descriptor

    override fun create(config: PluginConfig) = SwiftPm(descriptor)

    companion object {
        val descriptor =
            PluginDescriptor(
                "SwiftPM",
                "Swift Package Manager",
                "The Swift Package Manager for Swift.",
                "The [Swift Package Manager](https://github.com/apple/swift-package-manager).",
                emptyList()
            )

        // Builds a SwiftPm without needing a factory instance or a PluginConfig.
        fun create() = SwiftPm(descriptor)
    }
}

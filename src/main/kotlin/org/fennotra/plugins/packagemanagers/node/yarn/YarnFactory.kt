/*
 * Registers Yarn as a package manager plugin: one companion descriptor backs the factory's
 * descriptor property and is passed to each Yarn instance, from either create function.
 */
package org.fennotra.plugins.packagemanagers.node.yarn

import org.fennotra.analyzer.PackageManagerFactory
import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor

class YarnFactory : PackageManagerFactory {
    /**
     * Delegating to the companion property means every factory instance reports that same
     * descriptor object.
     */
    override val descriptor by Companion::descriptor

    override fun create(config: PluginConfig) = Yarn(descriptor)

    companion object {
        val descriptor = PluginDescriptor(
            "Yarn",
            "Yarn",
            "The Yarn package manager for Node.js.",
            "The [Yarn package manager](https://classic.yarnpkg.com/).",
            emptyList()
        )

        fun create() = Yarn(descriptor)
    }
}

/*
 * Registers the analyze command as a plugin by building AnalyzeCommand instances from one shared
 * companion descriptor.
 */
package org.fennotra.plugins.commands.analyzer

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

class AnalyzerCommandFactory : OrtCommandFactory {
    companion object {
        val descriptor = PluginDescriptor(
            id = "analyze",
            displayName = "analyze command",
            description = "Determine dependencies of a software project.",
            listOf()
        )

        fun create() = AnalyzeCommand(descriptor)
    }

    /**
     * Delegates to the companion property, so every factory instance reports the same descriptor
     * object as the companion.
     */
    override val descriptor by Companion::descriptor

    override fun create(config: PluginConfig) = AnalyzeCommand(descriptor)
}

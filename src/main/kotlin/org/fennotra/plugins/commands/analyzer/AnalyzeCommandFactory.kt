/*
 * Supplies the Analyze command, with instances and the companion sharing one descriptor and each
 * create call building a new AnalyzeCommand.
 */
package org.fennotra.plugins.commands.analyzer

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

class AnalyzeCommandFactory : OrtCommandFactory {
    /**
     * Delegating to the companion property makes every factory instance return that same
     * descriptor object.
     */
    override val descriptor by Companion::descriptor

    /**
     * The config argument goes unused.
     */
    override fun create(config: PluginConfig) = AnalyzeCommand(descriptor)

    public companion object {
        public val descriptor: PluginDescriptor = PluginDescriptor(
            displayName = "Analyze",
            id = "Analyze",
            description = "Determine dependencies of a software project.",
            options = emptyList()
        )

        // Builds the command without a PluginConfig.
        public fun create(): AnalyzeCommand = AnalyzeCommand(
            descriptor
        )
    }
}

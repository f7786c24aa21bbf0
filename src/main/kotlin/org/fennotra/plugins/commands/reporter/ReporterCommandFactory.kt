/*
 * Exposes the report command as a plugin: one companion descriptor backs the descriptor property
 * and both create functions, so every ReporterCommand made here carries the id "report".
 */
package org.fennotra.plugins.commands.reporter

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

/**
 * A class to provide access to [ReporterCommand] instances.
 */
class ReporterCommandFactory : OrtCommandFactory {
    companion object {
        val descriptor: PluginDescriptor = PluginDescriptor(
            id = "report",
            displayName = "report command",
            description = "Present Analyzer, Scanner and Evaluator results in various formats.",
            emptyList()
        )

        fun create(): ReporterCommand = ReporterCommand(descriptor)
    }

    override val descriptor: PluginDescriptor
        get() = Companion.descriptor

    /**
     * The config argument is not read, so this builds the same command as the companion's
     * create().
     */
    override fun create(config: PluginConfig): ReporterCommand = ReporterCommand(descriptor)
}

/*
 * Supplies the Advise command as a plugin, where one shared descriptor gives its name and
 * description, and both creation paths build the command from it.
 */
package org.fennotra.plugins.commands.advisor

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

class AdviseCommandFactory : OrtCommandFactory {
    companion object {
        val descriptor = PluginDescriptor(
            "Advise",
            "Advise",
            "Check dependencies for security vulnerabilities.",
            listOf()
        )

        fun create(): AdviseCommand = AdviseCommand(descriptor)
    }

    override val descriptor: PluginDescriptor = Companion.descriptor

    /**
     * The config argument is not used, so every command this returns is the same as one from the
     * companion's create().
     */
    override fun create(config: PluginConfig): AdviseCommand = AdviseCommand(descriptor)
}

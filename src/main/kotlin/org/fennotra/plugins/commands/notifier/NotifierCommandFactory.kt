/*
 * Registers the notify command as a plugin, with one shared descriptor and two ways to build
 * NotifierCommand: the plugin-interface path and a companion shortcut that takes no config.
 */
package org.fennotra.plugins.commands.notifier

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

/**
 * A plugin factory for the [NotifierCommand].
 */
class NotifierCommandFactory : OrtCommandFactory {
    companion object {
        val descriptor = PluginDescriptor(
            id = "notify",
            displayName = "notify command",
            description = "Create notifications based on an ORT result.",
            options = emptyList()
        )

        fun create(): NotifierCommand = NotifierCommand(descriptor)
    }

    /**
     * Points at the companion's instance, so both paths report the same descriptor.
     */
    override val descriptor = NotifierCommandFactory.descriptor

    /**
     * The config is not read, since the descriptor declares no options.
     */
    override fun create(config: PluginConfig): NotifierCommand = NotifierCommand(descriptor)
}

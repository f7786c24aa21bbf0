/*
 * Builds Download commands for the plugin system, sharing one descriptor between the companion and
 * each factory instance.
 */
package org.fennotra.plugins.commands.downloader

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

class DownloadCommandFactory : OrtCommandFactory {
    companion object {
        val descriptor = PluginDescriptor(
            id = "Download",
            displayName = "Download",
            description = "Fetch source code from a remote location.",
            options = emptyList()
        )

        fun create(): DownloadCommand = DownloadCommand(descriptor)
    }

    override val descriptor by Companion::descriptor

    /**
     * Config is ignored here, as the descriptor declares no options; each call constructs a new
     * command.
     */
    override fun create(config: PluginConfig): DownloadCommand = DownloadCommand(descriptor)
}

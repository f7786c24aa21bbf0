/*
 * Provides a plugin factory that builds UploadResultToSw360Command objects, all bound to one
 * descriptor held in the companion object and shared by every instance.
 */
package org.fennotra.plugins.commands.uploadresulttosw360

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommandFactory

class UploadResultToSw360CommandFactory : OrtCommandFactory {
    override val descriptor = Companion.descriptor

    /**
     * The config argument is not read, so every call builds an equal command.
     */
    override fun create(config: PluginConfig) = UploadResultToSw360Command(descriptor)

    companion object {
        val descriptor = PluginDescriptor(
            "UploadResultToSw360",
            "Upload Result to SW360",
            "Upload an ORT result to SW360.",
            emptyList()
        )

        // Builds the same command without a factory instance or a PluginConfig.
        fun create() = UploadResultToSw360Command(descriptor)
    }
}

package org.fennotra.plugins.commands.reporter

import com.github.ajalt.clikt.core.Context

/**
 * A function that returns the default meta variable name for a converted option.
 */
internal object CustomLicenseTextsDirFileMetavar : (Context) -> String {
    /**
     * The placeholder comes from the context's localization, not from this option.
     */
    override fun invoke(context: Context) = context.localization.defaultMetavar()
}

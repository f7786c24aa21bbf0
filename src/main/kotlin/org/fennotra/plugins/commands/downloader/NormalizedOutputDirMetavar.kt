package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.Context

/**
 * Supplies the localized default metavar for an option.
 */
object NormalizedOutputDirMetavar : (Context) -> String {
    /**
     * The localization is read on every call, never cached here.
     */
    override fun invoke(context: Context): String = context.localization.defaultMetavar()
}

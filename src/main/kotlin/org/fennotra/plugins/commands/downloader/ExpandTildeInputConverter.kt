package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import org.fennotra.utils.common.expandTilde

/**
 * Applies the [option]'s value transformation and expands the tilde in the result, reporting failures as usage errors.
 */
class ExpandTildeInputConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> String {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): String {
        // UsageError is caught before Exception so it keeps its own type instead of being
        // rewrapped by context.fail.
        return try {
            (option.transformValue(context, it) as String).expandTilde()
        } catch (err: UsageError) {
            if (err.paramName == null) {
                // Only a missing name is filled: the invoked name, or the longest declared name if
                // that is empty.
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            context.fail(err.message.orEmpty())
        }
    }
}

package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import org.fennotra.utils.common.expandTilde

/**
 * Applies the [option]'s value transformation and expands the tilde in the result, reporting failures as usage errors.
 */
class ExpandTildeOutputDirConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> String {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): String {
        // UsageError must be caught before Exception; otherwise it would be rewrapped by
        // context.fail.
        return try {
            (option.transformValue(context, it) as String).expandTilde()
        } catch (err: UsageError) {
            if (err.paramName == null) {
                // Keeps an existing name; otherwise uses the invoked name, or the longest option
                // name when that is empty.
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            context.fail(err.message.orEmpty())
        }
    }
}

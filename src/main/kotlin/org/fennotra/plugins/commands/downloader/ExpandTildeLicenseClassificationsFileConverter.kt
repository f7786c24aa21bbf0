package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import org.fennotra.utils.common.expandTilde

/**
 * Applies the [option]'s value transformation and expands the tilde in the result, reporting failures as usage errors.
 */
class ExpandTildeLicenseClassificationsFileConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> String {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): String {
        return try {
            // Tilde expansion runs on the transformed value, not on the raw argument.
            (option.transformValue(context, it) as String).expandTilde()
        } catch (err: UsageError) {
            if (err.paramName == null) {
                // Falls back to the longest declared name when the invoked name is empty.
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            // Any other exception, including a failed cast, becomes a usage error via
            // context.fail, which never returns.
            context.fail(err.message.orEmpty())
        }
    }
}

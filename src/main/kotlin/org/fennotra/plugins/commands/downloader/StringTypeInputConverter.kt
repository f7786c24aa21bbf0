/*
 * Wraps the string produced by an option's own value transform in GroupTypes.StringType without
 * otherwise changing it, and turns failures into usage errors naming the option.
 */
package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import org.fennotra.plugins.commands.api.utils.GroupTypes

/**
 * Applies the [option]'s value transformation and wraps the resulting string, reporting failures as usage errors.
 */
class StringTypeInputConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> GroupTypes.StringType {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): GroupTypes.StringType {
        return try {
            // No trimming happens here; a non-String transform result fails the cast and is
            // reported by the generic catch.
            GroupTypes.StringType(option.transformValue(context, it) as String)
        } catch (err: UsageError) {
            // Only an unnamed error is touched, so a name set earlier by the transform is kept.
            if (err.paramName == null) {
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            context.fail(err.message.orEmpty())
        }
    }
}

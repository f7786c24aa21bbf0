/*
 * Runs the option's value transform on the raw string, then returns the resulting File made
 * absolute and normalized; failures become usage errors.
 */
package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import java.io.File

/**
 * Applies the [option]'s value transformation and normalizes the absolute file, reporting failures as usage errors.
 */
class NormalizedOutputDirConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> File {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): File {
        // A trailing "." collapses too, so "out/." from /w gives /w/out; a result that is not a
        // File throws ClassCastException, which is handled below.
        return try {
            (option.transformValue(context, it) as File).absoluteFile.normalize()
        } catch (err: UsageError) {
            if (err.paramName == null) {
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            // context.fail throws, so this branch never returns a value.
            context.fail(err.message.orEmpty())
        }
    }
}

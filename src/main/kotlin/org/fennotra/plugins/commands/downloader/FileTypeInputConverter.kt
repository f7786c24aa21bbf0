/*
 * Turns an option's raw string into a GroupTypes.FileType holding an absolute, normalized File,
 * and reports failures as usage errors.
 */
package org.fennotra.plugins.commands.downloader

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import java.io.File

import org.fennotra.plugins.commands.api.utils.GroupTypes

/**
 * Applies the [option]'s value transformation and wraps the normalized absolute file, reporting failures as usage
 * errors.
 */
class FileTypeInputConverter(
    private val option: OptionWithValues<*, *, *>
) : (OptionCallTransformContext, String) -> GroupTypes.FileType {
    @Suppress("TooGenericExceptionCaught") // This function converts exceptions to `UsageError`s.
    override fun invoke(context: OptionCallTransformContext, it: String): GroupTypes.FileType {
        return try {
            // From working directory /w, "./a/../b" becomes /w/b; a transform result that is not a
            // File fails the cast and reaches the generic catch.
            GroupTypes.FileType((option.transformValue(context, it) as File).absoluteFile.normalize())
        } catch (err: UsageError) {
            if (err.paramName == null) {
                // Prefers the name used on the command line, else the option's longest name.
                err.paramName = context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            // Other exceptions keep only their message, which is empty when it is null.
            context.fail(err.message.orEmpty())
        }
    }
}

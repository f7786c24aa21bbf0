/*
 * Converts the raw string with the option's own conversion, casts to File and returns the
 * absolute, normalized path; conversion or cast failures become usage errors.
 */
package org.fennotra.plugins.commands.reporter

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import java.io.File

/**
 * A function to transform a value of the `howToFixTextProviderScript` option into an absolute, normalized file.
 */
internal class HowToFixTextProviderScriptFileTransform(private val option: OptionWithValues<*, *, *>) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        return try {
            (with(option) { context.transformValue(it) } as File).absoluteFile.normalize()
        } catch (err: UsageError) {
            err.paramName = err.paramName ?: context.name.takeUnless { it.isEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            // Also reached by a ClassCastException when the conversion yields something other than
            // a File; a null message is passed on as an empty string.
            context.fail(err.message ?: "")
        }
    }
}

/*
 * Applies the option's own conversion to the raw string, casts the result to String and returns it
 * after expandTilde, rethrowing failures as usage errors for this option.
 */
package org.fennotra.plugins.commands.reporter

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

import org.fennotra.utils.common.expandTilde

/**
 * A function to transform a value of the `customLicenseTextsDir` option by expanding a leading tilde.
 */
internal class CustomLicenseTextsDirTransform(private val option: OptionWithValues<*, *, *>) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        return try {
            (with(option) { context.transformValue(it) } as String).expandTilde()
        } catch (err: UsageError) {
            // UsageError is caught before Exception, which would also match it, so its parameter
            // name is filled in rather than lost to a rewrap.
            err.paramName = err.paramName ?: context.name.takeUnless { it.isEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}

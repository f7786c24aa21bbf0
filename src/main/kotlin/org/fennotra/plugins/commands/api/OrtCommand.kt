package org.fennotra.plugins.commands.api

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.NullableOption
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.option

import org.fennotra.plugins.api.Plugin
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginFactory

/**
 * A command of the program, named by its descriptor's id in kebab case.
 */
abstract class OrtCommand(override val descriptor: PluginDescriptor) :
    CliktCommand(descriptor.id.replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase()), Plugin {
    override fun help(context: Context) = descriptor.description

    /** The `-P ID.NAME=VALUE` options for the plugins that this command uses. */
    protected fun pluginOptions() = option("-P", help = "A plugin option as ID.NAME=VALUE.", metavar = "ID.NAME=VALUE").associate()

    private var failed = false

    /** Run [action]; a failure is reported on stderr under [label], and [finish] then ends the command with status 1. */
    protected fun attempt(label: Any, action: () -> Unit) {
        runCatching(action).onFailure { failed = true; echo("$label: ${it.message ?: it}", err = true) }
    }

    protected fun finish() {
        if (failed) throw ProgramResult(1)
    }
}

/**
 * This option with the value transform that [converter] makes of it, as the converter classes are built to be chained.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> OptionWithValues<*, *, *>.convertWith(
    converter: (OptionWithValues<*, *, *>) -> (OptionCallTransformContext, String) -> Any,
    metavar: (Context) -> String = { it.localization.defaultMetavar() }
): NullableOption<T, T> =
    copy(converter(this) as (OptionCallTransformContext, String) -> T, { it.single() }, { it.lastOrNull() }, {}, metavarGetter = metavar)

interface OrtCommandFactory : PluginFactory<OrtCommand>

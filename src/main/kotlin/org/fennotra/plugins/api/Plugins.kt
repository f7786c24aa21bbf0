/*
 * Describes and discovers plugins. The Java service loader finds the factories, which are keyed by
 * their descriptor's id, and each factory builds its plugin from a config. The config comes from
 * the descriptor's declared options plus the command-line values, with secret options split apart.
 * The parse helpers read typed values back out of a config.
 */
package org.fennotra.plugins.api

import java.util.ServiceLoader

data class PluginDescriptor(
    val id: String,
    val displayName: String,
    val description: String,
    val documentationUrl: String? = null,
    val options: List<PluginOption> = emptyList()
) {
    /**
     * Lets callers pass the options without giving a documentation URL.
     */
    constructor(id: String, displayName: String, description: String, options: List<PluginOption>) :
        this(id, displayName, description, null, options)

    /**
     * Build the config of this plugin from `ID.NAME` [values]: the descriptor's defaults fill the options not given,
     * and SECRET options go into the secrets.
     */
    fun configFrom(values: Map<String, String>): PluginConfig {
        // An option with neither a value nor a default is dropped, so the config lacks it. Values
        // under other ids are ignored. Example: id Foo, values {Foo.url=x}, options url and token
        // (SECRET, no default) gives options {url=x} and empty secrets.
        val set = options.mapNotNull { option -> (values["$id.${option.name}"] ?: option.defaultValue)?.let { option to it } }
        val (secrets, plain) = set.partition { it.first.type == PluginOptionType.SECRET }
        return PluginConfig(plain.associate { it.first.name to it.second }, secrets.associate { it.first.name to it.second })
    }
}

data class PluginOption(
    val name: String,
    val description: String,
    val type: PluginOptionType,
    val enumType: String? = null,
    val enumEntries: List<String>? = null,
    val defaultValue: String? = null,
    val aliases: List<String> = emptyList(),
    val isNullable: Boolean = false,
    val isRequired: Boolean = false
)

enum class PluginOptionType { STRING, SECRET, INTEGER }

data class PluginConfig(val options: Map<String, String>, val secrets: Map<String, String>)

data class Secret(val value: String)

interface Plugin {
    val descriptor: PluginDescriptor
}

interface PluginFactory<out T : Plugin> {
    val descriptor: PluginDescriptor

    fun create(config: PluginConfig): T

    /**
     * If two factories share an id, associateBy keeps the one loaded last.
     */
    companion object {
        /** All registered factories of type [F] by their plugin id. */
        inline fun <reified F : PluginFactory<*>> getAll(): Map<String, F> =
            ServiceLoader.load(F::class.java).associateBy { it.descriptor.id }
    }
}

fun parseStringOption(name: String, config: PluginConfig): String =
    config.options[name] ?: throw IllegalArgumentException("Option $name is required but not set.")

/**
 * A missing value throws IllegalArgumentException, and a non-numeric one throws
 * NumberFormatException from toInt.
 */
fun parseIntegerOption(name: String, config: PluginConfig): Int = parseStringOption(name, config).toInt()

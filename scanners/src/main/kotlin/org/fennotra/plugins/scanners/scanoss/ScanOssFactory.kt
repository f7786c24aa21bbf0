/*
 * Builds ScanOss scanner wrappers either from a generic plugin configuration or from direct Kotlin
 * arguments. The companion's descriptor declares thirteen options, each with a name, type and
 * default string. The instance create reads each of those names from a PluginConfig with a
 * type-specific parse helper. The companion create takes the same thirteen values as parameters
 * with matching Kotlin defaults. Both paths pack the values by position into a ScanOssConfig and
 * pair it with the one shared descriptor in a new ScanOss, so option names, parse calls and
 * constructor argument order must stay aligned by hand.
 */
package org.fennotra.plugins.scanners.scanoss

import org.fennotra.plugins.api.EnumEntry
import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginOption
import org.fennotra.plugins.api.PluginOptionType
import org.fennotra.plugins.api.Secret
import org.fennotra.plugins.api.parseBooleanOption
import org.fennotra.plugins.api.parseEnumListOption
import org.fennotra.plugins.api.parseIntegerOption
import org.fennotra.plugins.api.parseSecretOption
import org.fennotra.plugins.api.parseStringOption
import org.fennotra.scanner.ScannerWrapperFactory

/**
 * A factory for creating [ScanOss] plugins.
 */
class ScanOssFactory : ScannerWrapperFactory {
    /**
     * Members here can be used without a factory instance, so code can read the option list or
     * build a ScanOss directly with ScanOssFactory.create(...).
     */
    companion object {
        /**
         * Each PluginOption gives, in order, the option name, help text, type, an enum class name
         * and its entries for enum options, and the default as a string. The name is the key the
         * instance create passes to the parse helpers, so renaming an option here means renaming
         * it there as well. Defaults are strings even for BOOLEAN and INTEGER options, for example
         * "5" for minSnippetHits, and they match the Kotlin defaults of the companion create. Only
         * chosenSnippetModel fills in the enum class name and entries, and those entry names match
         * the ScanOssConfig.SnippetModel constants.
         */
        val descriptor = PluginDescriptor(
            "SCANOSS",
            "SCANOSS",
            "A wrapper for the SCANOSS snippet scanner.",
            null,
            listOf(
                PluginOption(
                    "apiUrl",
                    "The URL of the SCANOSS server.",
                    PluginOptionType.STRING,
                    null,
                    null,
                    "https://api.osskb.org",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "apiKey",
                    "The API key used to authenticate with the SCANOSS server.",
                    PluginOptionType.SECRET,
                    null,
                    null,
                    "",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "noProxy",
                    "Whether to use a proxy defined by the dedicated environment variable(s).",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "false",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "writeToStorage",
                    "Whether to write scan results to the storage.",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "true",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "chosenSnippetModel",
                    "Whether to output chosen snippets as either license and copyright finding, as snippet " +
                        "finding, or both.",
                    PluginOptionType.ENUM_LIST,
                    "org.fennotra.plugins.scanners.scanoss.ScanOssConfig.SnippetModel",
                    listOf(
                        EnumEntry("LICENSE_AND_COPYRIGHT_FINDING", null, emptyList()),
                        EnumEntry("SNIPPET_FINDING", null, emptyList())
                    ),
                    "LICENSE_AND_COPYRIGHT_FINDING",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "enablePathObfuscation",
                    "Whether to enable path obfuscation when sending file paths to the SCANOSS server.\n" +
                        " When enabled, the actual file paths will be obfuscated in the requests to protect sensitive " +
                        "information.",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "false",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "minSnippetHits",
                    "The minimum number of snippet matches required to report a snippet finding.\n" +
                        " This parameter controls the quality filter for snippet detection results.\n" +
                        " A higher value reduces false positives but may miss some legitimate matches.",
                    PluginOptionType.INTEGER,
                    null,
                    null,
                    "5",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "minSnippetLines",
                    "The minimum number of lines required in a snippet match to report a finding.\n" +
                        " This parameter controls the minimum length threshold for snippet detections.\n" +
                        " Snippets shorter than this will be filtered out.",
                    PluginOptionType.INTEGER,
                    null,
                    null,
                    "3",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "honourFileExts",
                    "Whether to honour file extension matching when detecting snippets.\n" +
                        " If enabled, snippet matches must be within files with matching extension to the source file.\n" +
                        " Set to false to allow matches across different file types.",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "true",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "rankingEnabled",
                    "Whether to enable ranking-based filtering for snippet results.\n" +
                        " When enabled, snippets are filtered based on the ranking threshold value.\n" +
                        " Set to false to disable ranking-based filtering.",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "false",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "rankingThreshold",
                    "The ranking threshold used to filter snippet results when ranking is enabled.\n" +
                        " Snippets with a ranking score below this threshold will be filtered out.\n" +
                        " This value is typically between 0 and 100. Only used when rankingEnabled is true.",
                    PluginOptionType.INTEGER,
                    null,
                    null,
                    "0",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "skipHeaders",
                    "Whether to skip header files (files with common header extensions) when detecting " +
                        "snippets.\n" +
                        " When enabled, files matching standard header patterns will be excluded from snippet matching.\n" +
                        " Set to false to include header files in snippet detection.",
                    PluginOptionType.BOOLEAN,
                    null,
                    null,
                    "false",
                    emptyList(),
                    false,
                    false
                ),
                PluginOption(
                    "skipHeadersLimit",
                    "The maximum number of lines to skip in header files when skipHeaders is enabled.\n" +
                        " This limits how many lines at the beginning of a file are considered \"headers\" for skipping.\n" +
                        " Set to 0 to skip the entire header file if skipHeaders is enabled.",
                    PluginOptionType.INTEGER,
                    null,
                    null,
                    "0",
                    emptyList(),
                    false,
                    false
                )
            )
        )

        /**
         * Silences the static-analysis rule that flags long parameter lists, since the function
         * takes one parameter per descriptor option. Every parameter defaults to the same value as
         * the descriptor's default string. So ScanOssFactory.create(minSnippetHits = 10) yields a
         * config with 10 hits and the other twelve values at their defaults, such as 3 for
         * minSnippetLines and a list holding only LICENSE_AND_COPYRIGHT_FINDING.
         */
        @Suppress("LongParameterList")
        fun create(
            apiUrl: String = "https://api.osskb.org",
            apiKey: Secret = Secret(""),
            noProxy: Boolean = false,
            writeToStorage: Boolean = true,
            chosenSnippetModel: List<ScanOssConfig.SnippetModel> = listOf(
                ScanOssConfig.SnippetModel.LICENSE_AND_COPYRIGHT_FINDING
            ),
            enablePathObfuscation: Boolean = false,
            minSnippetHits: Int = 5,
            minSnippetLines: Int = 3,
            honourFileExts: Boolean = true,
            rankingEnabled: Boolean = false,
            rankingThreshold: Int = 0,
            skipHeaders: Boolean = false,
            skipHeadersLimit: Int = 0
        ): ScanOss {
            // Arguments are passed by position, so their order must follow ScanOssConfig's
            // constructor. Swapping two of the same type, such as minSnippetHits and
            // minSnippetLines, would still compile but would silently exchange the thresholds.
            val configObject = ScanOssConfig(
                apiUrl, apiKey, noProxy, writeToStorage, chosenSnippetModel,
                enablePathObfuscation, minSnippetHits, minSnippetLines,
                honourFileExts, rankingEnabled, rankingThreshold, skipHeaders, skipHeadersLimit
            )

            // Uses the companion's descriptor directly, which is the same object the instance
            // property below delegates to.
            return ScanOss(descriptor, configObject)
        }
    }

    /**
     * Delegating to the companion property reference makes every read return the companion's
     * descriptor. The factory therefore exposes the same PluginDescriptor the companion create
     * uses, and no second copy is built.
     */
    override val descriptor by Companion::descriptor

    /**
     * Reads every declared option out of the generic configuration by its string name. Each value
     * is converted with the parse helper that matches its PluginOptionType in the descriptor:
     * string, secret, boolean, enum list or integer.
     */
    override fun create(config: PluginConfig): ScanOss {
        // The parse calls follow the same order as ScanOssConfig's parameters and as the companion
        // create's arguments. A misspelled option name here is not caught at compile time. The
        // SnippetModel type argument selects the enum that the configured names are parsed into.
        val configObject = ScanOssConfig(
            parseStringOption("apiUrl", config),
            parseSecretOption("apiKey", config),
            parseBooleanOption("noProxy", config),
            parseBooleanOption("writeToStorage", config),
            parseEnumListOption<ScanOssConfig.SnippetModel>("chosenSnippetModel", config),
            parseBooleanOption("enablePathObfuscation", config),
            parseIntegerOption("minSnippetHits", config),
            parseIntegerOption("minSnippetLines", config),
            parseBooleanOption("honourFileExts", config),
            parseBooleanOption("rankingEnabled", config),
            parseIntegerOption("rankingThreshold", config),
            parseBooleanOption("skipHeaders", config),
            parseIntegerOption("skipHeadersLimit", config)
        )

        // Pairs the parsed config with this factory's descriptor, which is the companion's, so
        // plugins built by either create carry an identical descriptor.
        return ScanOss(descriptor, configObject)
    }
}

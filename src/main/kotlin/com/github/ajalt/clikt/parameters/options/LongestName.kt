package com.github.ajalt.clikt.parameters.options

/** The longest of the option's names; clikt keeps its own one internal. */
fun Option.longestName(): String? = names.maxByOrNull { it.length }

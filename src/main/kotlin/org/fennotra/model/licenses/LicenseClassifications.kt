/*
 * Holds license categories and, for each license id, the names of the categories it falls in, as
 * read from a classifications file.
 */
package org.fennotra.model.licenses

data class LicenseClassifications(
    val categories: List<LicenseCategory> = emptyList(),
    val categorizations: List<LicenseCategorization> = emptyList()
)

data class LicenseCategory(val name: String, val description: String = "")

data class LicenseCategorization(val id: String, val categories: Set<String> = emptySet())

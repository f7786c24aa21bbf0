/*
 * Wraps a Jackson MappingIterator of unknown element type and checks that each value it hands out
 * is a non-null LicenseClassifications.
 */
package org.fennotra.plugins.commands.downloader

import com.fasterxml.jackson.databind.MappingIterator
import com.fasterxml.jackson.databind.RuntimeJsonMappingException

import org.fennotra.model.licenses.LicenseClassifications

/**
 * A [MappingIterator] that checks each deserialized value to be a non-null [LicenseClassifications].
 */
class LicenseClassificationsIterator(
    values: MappingIterator<*>
) : MappingIterator<LicenseClassifications>(values as MappingIterator<LicenseClassifications>) {
    override fun nextValue(): LicenseClassifications {
        val value = super.nextValue()

        // The constructor's cast does not check element types, so this is where a mismatch is
        // caught; null also fails this test, and the message then reports null.
        if (value !is LicenseClassifications)
            throw RuntimeJsonMappingException(
                "Deserialized value did not match the specified type; " +
                        "specified ${LicenseClassifications::class.qualifiedName}(non-null) " +
                        "but was ${value?.let { it::class.qualifiedName }}"
            )
        return value
    }
}

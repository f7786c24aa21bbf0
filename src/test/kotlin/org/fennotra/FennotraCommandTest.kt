/*
 * Checks that the root command's help names each of the six commands.
 */
package org.fennotra

import kotlin.test.Test
import kotlin.test.assertContains

class FennotraCommandTest {
    @Test
    fun `the help lists the six commands`() {
        val output = fennotra("--help").output

        listOf("advise", "analyze", "download", "notify", "report", "upload-result-to-sw360").forEach { assertContains(output, it) }
    }
}

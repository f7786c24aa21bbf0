/*
 * Runs notify with a two-package result and a Kotlin script, while a GreenMail SMTP server on a
 * dynamic port collects what the script sends. One test checks the mail's subject and body, and
 * the other checks that a script that does not compile fails the command.
 */
package org.fennotra.plugins.commands.notifier

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.fennotra.fennotra
import org.fennotra.put

import org.junit.jupiter.api.extension.RegisterExtension
import org.junit.jupiter.api.io.TempDir

class NotifierCommandTest {
    @TempDir
    lateinit var dir: File

    @JvmField
    @RegisterExtension
    val greenMail = GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())

    private fun notify(script: String) =
        fennotra("notify", "-i", dir.put("result.yml", "analyzer: {result: {packages: [{id: 'NPM::a:1'}, {id: 'NPM::b:1'}]}}"),
            "-n", dir.put("notifications.kts", script))

    @Test
    fun `notify runs the script that mails a text computed from the result`() {
        // ${'$'} keeps the dollar sign in the written script, so the interpolation runs inside the
        // script against its ortResult and yields 2.
        notify(
            """
            org.fennotra.plugins.commands.notifier.MailNotifier("localhost", ${greenMail.smtp.port}, "fennotra@localhost")
                .sendMail("team@localhost", "Result", "Packages: ${'$'}{ortResult.analyzer?.result?.packages?.size}")
            """
        )

        val mail = greenMail.receivedMessages.single()
        assertEquals("Result" to "Packages: 2", mail.subject to GreenMailUtil.getBody(mail))
    }

    @Test
    fun `a script that does not compile fails the command`() {
        // ortResult cannot be assigned to an Int, so the script fails to compile.
        val result = notify("val packages: Int = ortResult")

        assertEquals(1, result.statusCode)
        assertContains(result.stderr, "The notifications script failed: ")
    }
}

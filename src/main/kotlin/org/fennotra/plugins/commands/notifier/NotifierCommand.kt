/*
 * Runs a user Kotlin script against a result file and provides a mail helper that such scripts can
 * use. The command reads the result and evaluates the script with it passed under the name
 * ortResult. Any exception from the script becomes a CliktError, so the tool reports the message
 * and exits with an error status.
 */
package org.fennotra.plugins.commands.notifier

import com.fasterxml.jackson.module.kotlin.readValue

import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.file

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.MimeMessage

import java.util.Properties

import org.fennotra.model.OrtResult
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.utils.common.evalKotlinScript

/**
 * Runs a Kotlin notifications script with the result in scope as `ortResult`.
 */
class NotifierCommand(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    private val ortFile by option("-i", "--ort-file", help = "The result file to notify about.")
        .file(mustExist = true, canBeDir = false).required()
    private val notificationsFile by option("-n", "--notifications-file", help = "The Kotlin script that sends the notifications.")
        .file(mustExist = true, canBeDir = false).required()

    override fun run() {
        val ortResult = yamlMapper.readValue<OrtResult>(ortFile)

        @Suppress("TooGenericExceptionCaught") // Whatever the script throws ends the command.
        try {
            // The script file is read whole as text, and the script's return value is discarded.
            evalKotlinScript(notificationsFile.readText(), mapOf("ortResult" to ortResult))
        } catch (e: Exception) {
            // Only the message is kept, so the script failure's stack trace is not shown.
            throw CliktError("The notifications script failed: ${e.message}")
        }
    }
}

/** Sends mails over SMTP, for notifications scripts. */
class MailNotifier(private val host: String, private val port: Int, private val from: String) {
    /**
     * Builds a new mail session from host and port on each call. Transport.send blocks until the
     * SMTP server accepts the message or a MessagingException is thrown.
     */
    fun sendMail(to: String, subject: String, text: String) {
        val session = Session.getInstance(Properties().apply { put("mail.smtp.host", host); put("mail.smtp.port", "$port") })
        val message = MimeMessage(session)
        message.setFrom(from)
        // The string form is parsed as a comma-separated address list, so several recipients can
        // be given in one string.
        message.setRecipients(Message.RecipientType.TO, to)
        message.subject = subject
        message.setText(text)
        Transport.send(message)
    }
}

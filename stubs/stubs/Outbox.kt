// Stand-in for the mail and SMS delivery behind Firebase Auth: what the Auth stand-in "sends" lands here.
package stubs

/** [kind] is "verifyEmail", "passwordReset" or "sms"; [code] is the link's oobCode or the SMS code. */
data class OutboxMessage(val to: String, val kind: String, val text: String, val code: String)

object Outbox {
    private val sent = mutableListOf<OutboxMessage>()

    /** A copy, oldest first. */
    val messages: List<OutboxMessage> get() = synchronized(sent) { sent.toList() }

    fun last(to: String): OutboxMessage? = messages.lastOrNull { it.to.equals(to, ignoreCase = true) }

    fun clear() = synchronized(sent) { sent.clear() }

    internal fun send(message: OutboxMessage) = synchronized(sent) { sent += message }
}

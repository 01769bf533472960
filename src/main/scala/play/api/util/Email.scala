package play.api.util

/**
 * Holds one recipient; case-class equality makes messages with equal fields and the same
 * callback instances compare equal.
 */
case class Email(recipient: String, subject: String, content: String, onSuccess: () => Unit, onError: () => Unit)

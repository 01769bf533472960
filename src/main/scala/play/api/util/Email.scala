package play.api.util

/**
 * Holds one recipient; case-class equality makes identical messages compare equal.
 */
case class Email(recipient: String, subject: String, content: String, onSuccess: () => Unit, onError: () => Unit)

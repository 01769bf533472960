/*
 * A stackable LoggerLike trait that strips accent marks from trace, debug, info, warn and error
 * message text, then hands the cleaned text to the next logger in the mixin chain; attached
 * throwables pass through unchanged.
 */
package play.api.util

import org.apache.commons.lang3.StringUtils
import play.api.LoggerLike

/**
  * A Logger trait that removes all diacritics from the logs.
  */
trait NoDiacritics extends LoggerLike {

  /**
    * Removes diacritics from the message param.
    * @param message The message to clean.
    * @return A new message with no diacritics.
    */
  private def removeDiacritics(message: String) = StringUtils.stripAccents(message)

  /**
   * An abstract override needs a concrete LoggerLike earlier in the mix, as Logger is in Logging.
   * Because super takes the message by name, stripping runs only if the underlying logger
   * evaluates it.
   */
  abstract override def error(message: => String, error: => Throwable): Unit = {
    super.error(removeDiacritics(message), error)
  }

  abstract override def trace(message: => String): Unit = {
    super.trace(removeDiacritics(message))
  }

  abstract override def trace(message: => String, error: => Throwable): Unit = {
    super.trace(removeDiacritics(message), error)
  }

  abstract override def debug(message: => String): Unit = {
    super.debug(removeDiacritics(message))
  }

  abstract override def debug(message: => String, error: => Throwable): Unit = {
    super.debug(removeDiacritics(message), error)
  }

  abstract override def info(message: => String): Unit = {
    super.info(removeDiacritics(message))
  }

  abstract override def info(message: => String, error: => Throwable): Unit = {
    super.info(removeDiacritics(message), error)
  }

  abstract override def warn(message: => String): Unit = {
    super.warn(removeDiacritics(message))
  }
  abstract override def warn(message: => String, error: => Throwable): Unit = {
    super.warn(removeDiacritics(message), error)
  }

  /**
   * Only the text changes, so "café" is logged as "cafe".
   */
  abstract override def error(message: => String): Unit = {
    super.error(removeDiacritics(message))
  }

}

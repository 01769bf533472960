/*
 * Wraps an SLF4J logger as a Play LoggerLike, constructible by name.
 */
package play.api.util

import org.slf4j

class Logger(val logger: slf4j.Logger) extends play.api.LoggerLike {

  def this(name: String) = this(slf4j.LoggerFactory.getLogger(name))

}

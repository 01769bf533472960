/*
 * Tests Hash.sha256 against a fixed hex digest, the ordering of groupByOrdered, and that a Logging
 * logger strips diacritics at every level.
 */
package play.api.util

import ch.qos.logback.classic.{ Level, Logger => LogbackLogger }
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import play.api.util.Collections._
import scala.collection.JavaConverters._

/**
 * Its events are read from the logger named "application.Logged".
 */
object Logged extends Logging

class UtilTest {

  @Test def hashesWithSha256(): Unit =
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hash.sha256("abc"))

  @Test def groupsInFirstSeenOrderAndCollapsesEqualElements(): Unit = {
    // Keys run 1, 1, 0, 1, 0. Key 1 is seen first and gets 3 and 1, and the second 3 is dropped as
    // equal. Key 0 gets 2 and 4.
    val groups = List(3, 1, 2, 3, 4).groupByOrdered(_ % 2)
    assertEquals(List(1 -> List(3, 1), 0 -> List(2, 4)), groups.toList.map { case (key, values) => key -> values.toList })
  }

  @Test def everyLevelStripsDiacritics(): Unit = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    val logger = LoggerFactory.getLogger("application.Logged").asInstanceOf[LogbackLogger]
    // TRACE lets all ten calls through the level filter.
    logger.setLevel(Level.TRACE)
    logger.addAppender(appender)
    val (log, error) = (Logged.log, new Exception)
    Seq[String => Unit](log.trace(_), log.trace(_, error), log.debug(_), log.debug(_, error), log.info(_),
      log.info(_, error), log.warn(_), log.warn(_, error), log.error(_), log.error(_, error)).foreach(_("Žluťoučký kůň"))
    // Five levels, each called with and without a throwable, give ten events.
    assertEquals(Seq.fill(10)("Zlutoucky kun"), appender.list.asScala.map(_.getMessage))
  }
}

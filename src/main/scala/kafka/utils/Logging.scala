/*
 * Logging for the broker's classes over slf4j: each message is prefixed with logIdent.
 */
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  /**
   * The logger is created on first use and named after the runtime class, so each class that mixes
   * this in logs under its own name.
   */
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass.getName)

  protected var logIdent: String = _

  /**
   * logIdent starts as null, so messages go out unprefixed until a class sets it; the prefix is
   * joined with no separator, so "[Link a] " plus "started" gives "[Link a] started".
   */
  private def msgWithLogIdent(msg: String): String = if (logIdent == null) msg else logIdent + msg

  /**
   * Message and exception are by-name and each method checks its level first, so a disabled level
   * never builds the string.
   */
  def trace(msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(msgWithLogIdent(msg))
  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msgWithLogIdent(msg))
  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msgWithLogIdent(msg))
  def warn(msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msgWithLogIdent(msg))
  def warn(msg: => String, e: => Throwable): Unit = if (logger.isWarnEnabled) logger.warn(msgWithLogIdent(msg), e)
  def error(msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msgWithLogIdent(msg))
  def error(msg: => String, e: => Throwable): Unit = if (logger.isErrorEnabled) logger.error(msgWithLogIdent(msg), e)
}

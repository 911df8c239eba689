/*
 * Usage and help exits for command-line tools.
 */
package kafka.utils

import joptsimple.OptionParser

object CommandLineUtils {
  /** Prints the message and usage on stderr and exits with status 1. */
  def printUsageAndDie(parser: OptionParser, message: String): Nothing = {
    System.err.println(message)
    parser.printHelpOn(System.err)
    Exit.exit(1)
  }

  /** On --help, prints the message and usage and exits with status 0. */
  def printHelpAndExitIfNeeded(commandOpts: CommandDefaultOptions, message: String): Unit = {
    if (commandOpts.options.has(commandOpts.helpOpt)) {
      System.err.println(message)
      commandOpts.parser.printHelpOn(System.err)
      Exit.exit(0)
    }
  }
}

/** Process exit that a test can turn into an exception. */
object Exit {
  @volatile var exitProcedure: Int => Nothing = status => sys.exit(status)

  def exit(status: Int): Nothing = exitProcedure(status)
}

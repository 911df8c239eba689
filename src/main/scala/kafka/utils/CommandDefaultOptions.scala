/*
 * Base of a command-line tool's options: the jopt parser, the parsed options and a --help flag.
 */
package kafka.utils

import joptsimple.{OptionParser, OptionSet, OptionSpecBuilder}

abstract class CommandDefaultOptions(val args: Array[String]) {
  val parser = new OptionParser(false)
  val helpOpt: OptionSpecBuilder = parser.accepts("help", "Print usage information.")
  var options: OptionSet = _
}

/*
 * Parses and checks the command line for a tool that lists, describes, promotes, fails over,
 * pauses or unpauses mirror topics on a cluster link. Every option is registered with the
 * inherited parser while the class is built, and the arguments are parsed at the end of
 * construction. A caller then runs checkArgs, which prints usage and exits on empty input, help or
 * any rule broken in verifyArgs. Only after that should the accessors at the bottom be read, since
 * they assume the option combination is already consistent.
 */
package kafka.admin

import joptsimple.{OptionParser, OptionSet, OptionSpec, OptionSpecBuilder}
import kafka.utils.{CommandDefaultOptions, CommandLineUtils}
import org.apache.kafka.common.internals.Topic

private final class MirrorCommandOptions(args: Array[String]) extends CommandDefaultOptions(args) {
  /**
   * Marked REQUIRED only in its help text; the parser does not enforce it, verifyRequiredArgs
   * does.
   */
  val bootstrapServer = parser.accepts("bootstrap-server", "A hostname and port for the broker to connect to, in the form host:port." +
    " Multiple comma separated URLs can be given. REQUIRED.")
    .withRequiredArg
    .describedAs("host:port")
    .ofType(classOf[String])

  val commandConfigOpt = parser.accepts("command-config", "Property file containing configs to be passed to Admin Client.")
    .withRequiredArg
    .describedAs("file")
    .ofType(classOf[String])

  /**
   * These six flags are the actions, and verifyArgs demands that exactly one of them is present.
   */
  val listOpt = parser.accepts("list", "Lists mirror topics.")

  val describeOpt: OptionSpecBuilder = parser.accepts("describe", "Describes mirror topics.")

  val promoteOpt: OptionSpecBuilder = parser.accepts("promote", "Promotes a mirror topic to standard, mutable topic. The topic's metadata is" +
    " synchronized with the source topic in the process, and must be accessible.")

  val failoverOpt: OptionSpecBuilder = parser.accepts("failover", "Fails over a topic mirror, making it a standard, mutable topic. It is assumed" +
    " that the source topic is unavailable, otherwise '--promote' should be used instead.")

  val pauseOpt: OptionSpecBuilder = parser.accepts("pause", "Pauses mirror topics' replication.")

  val unpauseOpt: OptionSpecBuilder = parser.accepts("unpause", "Unpauses mirror topics' replication.")

  val topicsOpt = parser.accepts("topics", "Comma-separated topics to apply the mirror command for.")
    .withRequiredArg
    .describedAs("topics")
    .ofType(classOf[String])

  val linkNameOpt = parser.accepts("link-name", "The name for a cluster link.")
    .withRequiredArg
    .describedAs("link name")
    .ofType(classOf[String])

  val includeStoppedOpt: OptionSpecBuilder = parser.accepts("include-stopped", "Whether to include stopped mirrors in list/describe.")

  val validateOnlyOpt: OptionSpecBuilder = parser.accepts("validate-only", "Whether to only validate the command but not apply it.")

  /**
   * With an optional argument the flag may be given bare, so stopLagRecords reads whatever the
   * parser holds for it.
   */
  val stopLagRecordsOpt = parser.accepts("stop-lag-records", "The maximum number of records to allow a mirror topic to be behind during promotion.")
    .withOptionalArg
    .ofType(classOf[Long])

  val stopLagMsOpt = parser.accepts("stop-lag-ms", "The maximum time (in ms) to allow a mirror topic to be behind during promotion.")
    .withOptionalArg
    .ofType(classOf[Long])

  val pendingStoppedOnlyOpt: OptionSpecBuilder = parser.accepts("pending-stopped-only", "Option to only show PENDING_STOPPED mirrors in describe." +
    " Useful to track progress of a failover/promote mirrors request.")

  // Must come after every accepts call, because options not registered by now are unknown to the
  // parse; parse errors throw here, during construction, before checkArgs runs.
  options = parser.parse(args: _*)

  /**
   * Turns presence into Some(value) and absence into None, so callers don't test options.has
   * themselves.
   */
  private def valueAsOption[T](opt: OptionSpec[T]): Option[T] = {
    if (options.has(opt))
      Some(options.valueOf(opt))
    else
      None
  }

  /**
   * Throws on the first missing spec; checkArgs turns the message into a usage exit.
   */
  private def verifyRequiredArgs(parser: OptionParser, options: OptionSet, required: OptionSpec[_]*) {
    for (arg <- required) {
      if (!options.has(arg)) {
        throw new IllegalArgumentException("Missing required argument '" + arg + "'")
      }
    }
  }

  /**
   * Conflicts are checked only when usedOption was given, so an absent flag never restricts
   * anything.
   */
  private def verifyInvalidArgs(parser: OptionParser, options: OptionSet, usedOption: OptionSpec[_], invalidOptions: Set[OptionSpec[_]]) {
    if (options.has(usedOption)) {
      for (arg <- invalidOptions) {
        if (options.has(arg)) {
          throw new IllegalArgumentException(s"Option '$usedOption' can't be used with option '$arg'")
        }
      }
    }
  }
  def verifyArgs() {
    // Verify it's not missing any required args
    verifyRequiredArgs(parser, options, bootstrapServer)

    // Verify there is exactly one command
    val actions = Seq(listOpt, describeOpt, promoteOpt, failoverOpt, pauseOpt, unpauseOpt).count(options.has _)
    // Zero actions or two, such as --list with --describe, both fail here.
    if (actions != 1) {
      throw new IllegalArgumentException("Command must include exactly one action: --list, --describe, --promote, --failover, --pause, or --unpause.")
    }

    val topicsOrLink = Seq(topicsOpt, linkNameOpt).count(options.has _)
    // Checked before the next rule so that giving both targets gets this clearer message.
    if (topicsOrLink > 1) {
      throw new IllegalArgumentException("Cannot specify both --topics and --link-name.")
    }

    // Only lists and describes may omit both --topics and --link-name.
    if (!options.has(listOpt) && !options.has(describeOpt) &&  topicsOrLink != 1) {
      throw new IllegalArgumentException("Exactly one of --topics or --link-name must be provided.")
    }

    // Check invalid args
    verifyInvalidArgs(parser, options, listOpt, Set(topicsOpt, validateOnlyOpt))
    verifyInvalidArgs(parser, options, describeOpt, Set(validateOnlyOpt))
    // Keeps include-stopped to list and describe, and bars it from topic-scoped requests.
    verifyInvalidArgs(parser, options, includeStoppedOpt, Set(promoteOpt, failoverOpt, pauseOpt, unpauseOpt, topicsOpt))
    verifyInvalidArgs(parser, options, stopLagRecordsOpt, Set(failoverOpt, pauseOpt, unpauseOpt, describeOpt, listOpt))
    verifyInvalidArgs(parser, options, stopLagMsOpt, Set(failoverOpt, pauseOpt, unpauseOpt, describeOpt, listOpt))
    // Leaves describe as the only action that accepts pending-stopped-only.
    verifyInvalidArgs(parser, options, pendingStoppedOnlyOpt, Set(failoverOpt, pauseOpt, unpauseOpt, listOpt, promoteOpt))
  }

  def checkArgs() {
    if (args.length == 0)
      CommandLineUtils.printUsageAndDie(parser, "Describes topics that are mirrored over a cluster link.")

    CommandLineUtils.printHelpAndExitIfNeeded(this, "This tool describes topics that are mirrored over a cluster link.")

    // Any Throwable from validation, not just IllegalArgumentException, ends in usage output and
    // exit.
    try verifyArgs()
    catch {
      case e: Throwable => CommandLineUtils.printUsageAndDie(parser, e.getMessage)
    }
  }

  def topics: Option[Seq[String]] = {
    if (options.has(topicsOpt)) {
      // "a,b" becomes Seq("a", "b"); each name goes through Topic.validate here, outside
      // checkArgs, so a bad name throws to the caller instead of printing usage.
      val topics = options.valueOf(topicsOpt).split(",")
      topics.foreach(topic => Topic.validate(topic))
      Some(topics.toSeq)
    } else
      None
  }

  def linkName: Option[String] = {
    valueAsOption(linkNameOpt)
  }

  def includeStopped: Boolean = {
    options.has(includeStoppedOpt)
  }

  def pendingStoppedOnly: Boolean = {
    options.has(pendingStoppedOnlyOpt)
  }

  def validateOnly: Boolean = {
    options.has(validateOnlyOpt)
  }

  def stopLagRecords: Option[Long] = {
    valueAsOption(stopLagRecordsOpt)
  }

  def stopLagMs: Option[Long] = {
    valueAsOption(stopLagMsOpt)
  }
}

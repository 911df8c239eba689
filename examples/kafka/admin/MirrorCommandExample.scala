/*
 * Builds MirrorCommandOptions from the arguments, checks them, then prints the chosen action and
 * each parsed option value, printing "-" for absent topics and link name.
 */
package kafka.admin

/** Reads the mirror tool's command line and prints what it asks for. */
object MirrorCommandExample {
  def main(args: Array[String]): Unit = {
    val opts = new MirrorCommandOptions(args)
    opts.checkArgs()
    // The action is the first of these six options present on the command line, printed by its
    // first name; if none is present, get throws.
    val action = Seq(opts.listOpt, opts.describeOpt, opts.promoteOpt, opts.failoverOpt, opts.pauseOpt, opts.unpauseOpt)
      .find(opts.options.has(_)).map(_.options.get(0)).get
    println(s"action=$action bootstrap-server=${opts.options.valueOf(opts.bootstrapServer)}")
    println(s"topics=${opts.topics.map(_.mkString(",")).getOrElse("-")} link-name=${opts.linkName.getOrElse("-")}")
    println(s"include-stopped=${opts.includeStopped} pending-stopped-only=${opts.pendingStoppedOnly} " +
      s"validate-only=${opts.validateOnly} stop-lag-records=${opts.stopLagRecords} stop-lag-ms=${opts.stopLagMs}")
  }
}

/*
 * Exercises MirrorCommandOptions through its two checks: checkArgs ends usage errors and --help by
 * calling Exit, which each test turns into an Exited exception carrying the status, while
 * verifyArgs throws IllegalArgumentException for option mixes it does not allow. The test for bad
 * topic names shows that the topic list is only validated when topics is read, after checkArgs has
 * passed.
 */
package kafka.admin

import kafka.utils.Exit
import org.apache.kafka.common.errors.InvalidTopicException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

class MirrorCommandOptionsTest {
  private case class Exited(status: Int) extends RuntimeException

  /**
   * Each test swaps in a throwing exit before it runs and gets real sys.exit back afterwards, so a
   * failing test cannot end the JVM or leave the trap set for later tests.
   */
  @BeforeEach def trapExit(): Unit = Exit.exitProcedure = status => throw Exited(status)
  @AfterEach def resetExit(): Unit = Exit.exitProcedure = status => sys.exit(status)

  private def opts(args: String*) = new MirrorCommandOptions(args.toArray)
  private def exitOf(args: String*): Int = assertThrows(classOf[Exited], () => opts(args: _*).checkArgs()).status
  private def rejected(args: String*): Unit =
    // A bootstrap server is added first, so each case fails on its own option mix rather than on
    // the missing server.
    assertThrows(classOf[IllegalArgumentException], () => opts("--bootstrap-server" +: "h:1" +: args: _*).verifyArgs())

  @Test def promoteReadsItsOptions(): Unit = {
    val o = opts("--bootstrap-server", "localhost:9092", "--promote", "--topics", "a,b", "--stop-lag-ms", "100")
    o.checkArgs()
    assertEquals(Some(Seq("a", "b")), o.topics)
    assertEquals(Some(100L), o.stopLagMs)
    assertEquals((None, None, false), (o.linkName, o.stopLagRecords, o.validateOnly))
  }

  @Test def usageExits(): Unit = {
    assertEquals(1, exitOf())
    assertEquals(0, exitOf("--help"))
    // Having both --list and --describe is a usage error, so it exits with status 1, like an empty
    // command line does.
    assertEquals(1, exitOf("--bootstrap-server", "h:1", "--list", "--describe"))
  }

  @Test def verifyArgsRules(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => opts("--list").verifyArgs())
    rejected()
    rejected("--pause", "--topics", "a", "--link-name", "l")
    rejected("--promote")
    rejected("--list", "--topics", "a")
    rejected("--describe", "--validate-only")
    rejected("--list", "--include-stopped", "--link-name", "l", "--promote")
    rejected("--failover", "--topics", "a", "--stop-lag-records", "5")
    // --pending-stopped-only is refused with --list but accepted with --describe, even together
    // with --include-stopped.
    rejected("--list", "--pending-stopped-only")
    opts("--bootstrap-server", "h:1", "--describe", "--pending-stopped-only", "--include-stopped").verifyArgs()
    opts("--bootstrap-server", "h:1", "--pause", "--link-name", "l", "--validate-only").verifyArgs()
  }

  @Test def badTopicNameThrowsToCaller(): Unit = {
    // "bad name" contains a space, yet checkArgs passes; the InvalidTopicException only reaches
    // the caller when topics is read.
    val o = opts("--bootstrap-server", "h:1", "--pause", "--topics", "ok,bad name")
    o.checkArgs()
    assertThrows(classOf[InvalidTopicException], () => o.topics)
  }
}

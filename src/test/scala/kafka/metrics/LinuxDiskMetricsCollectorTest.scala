/*
 * Tests LinuxDiskMetricsCollector on a diskstats file it writes into a temporary directory, with a
 * clock that moves only when sleep is called. For a counter column, metricRate gives the change
 * per second since the previous read. Column 8 is read as its current value. -1.0 stands for any
 * value that cannot be given: a clock that has not moved, a non-numeric field, an unknown device
 * or column, or a device that has left the file.
 */
package kafka.metrics

import java.nio.file.{Files, Path}
import org.apache.kafka.common.utils.Time
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class LinuxDiskMetricsCollectorTest {
  /**
   * sleep advances the fake clock instead of blocking, so elapsed time in the test is exact.
   */
  private val time = new Time {
    var now = 1000L
    override def milliseconds(): Long = now
    override def nanoseconds(): Long = now * 1000000
    override def sleep(ms: Long): Unit = now += ms
    override def waitObject(o: Object, c: java.util.function.Supplier[java.lang.Boolean], deadline: Long): Unit = ()
  }
  private val root: Path = Files.createTempDirectory("proc")

  private def write(lines: String*): Unit = Files.write(root.resolve("diskstats"), String.join("\n", lines: _*).getBytes)
  /**
   * A line holds "8 0", the device, then value columns 1..columns. Column 1 holds first and column
   * 9 (metric index 8) holds inProgress; every other column is zero.
   */
  private def row(device: String, first: String, inProgress: Int = 3, columns: Int = 17): String =
    (Seq("8", "0", device, first) ++ (2 to columns).map(i => if (i == 9) inProgress.toString else "0")).mkString(" ")
  private def collector() = new LinuxDiskMetricsCollector(root.toString, time, LoggerFactory.getLogger(getClass))

  @Test def rateOverClock(): Unit = {
    write(row("sda", "500"), row("sdb", "7"))
    val c = collector()
    assertEquals(Seq("sda", "sdb"), c.devices.toSeq)
    assertEquals(17, c.metrics.length)
    // The first read gives 0.0. A second read at the same clock time gives -1.0, as no time has
    // passed.
    assertEquals(0.0, c.metricRate("sda", 0))
    assertEquals(-1.0, c.metricRate("sda", 0), "clock has not moved")
    time.sleep(2000)
    write(row("sda", "900", inProgress = 12), row("sdb", "7"))
    // The field went from 500 to 900 over 2000 ms: 400 / 2 s = 200 per second.
    assertEquals(200.0, c.metricRate("sda", 0))
    // Index 8 reports the current in-progress value, 12, not a rate.
    assertEquals(12.0, c.metricRate("sda", 8))
  }

  @Test def unavailableValues(): Unit = {
    write(row("sda", "x"))
    val c = collector()
    assertEquals(-1.0, c.metricRate("sda", 0), "non-numeric column")
    assertEquals(-1.0, c.metricRate("nvme0", 0))
    // With 17 metrics the indexes run 0-16, so 17 is out of range.
    assertEquals(-1.0, c.metricRate("sda", 17))
    write(row("sdb", "1"))
    assertEquals(-1.0, c.metricRate("sda", 1), "device gone from the file")
  }

  @Test def shortLineKeepsFewerMetricsAndMissingFileNoDevices(): Unit = {
    write(row("sda", "1", columns = 11))
    // A line with only 11 value columns yields 11 metrics.
    assertEquals(11, collector().metrics.length)
    Files.delete(root.resolve("diskstats"))
    val c = collector()
    assertFalse(c.usable())
    assertTrue(c.devices.isEmpty)
  }
}

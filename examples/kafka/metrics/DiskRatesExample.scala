/*
 * Prints whether a LinuxDiskMetricsCollector over a proc root (the first argument or /proc) is
 * usable and what it found. It then reads metrics 0, 4 and 8 per device twice, sleeping one second
 * before the second read.
 */
package kafka.metrics

import org.apache.kafka.common.utils.Time
import org.slf4j.LoggerFactory

/** Reads every device's disk rates twice, a second apart, from a proc root (default /proc). */
object DiskRatesExample {
  def main(args: Array[String]): Unit = {
    val collector = new LinuxDiskMetricsCollector(args.headOption.getOrElse("/proc"), Time.SYSTEM,
      LoggerFactory.getLogger(getClass))
    println(s"usable=${collector.usable()} devices=${collector.devices.mkString(",")} metrics=${collector.metrics.length}")
    // Indexes past the metric count are dropped, so fewer columns show.
    val shown = Seq(0, 4, 8).filter(_ < collector.metrics.length)
    for (round <- 1 to 2) {
      if (round == 2) Thread.sleep(1000)
      collector.devices.foreach { device =>
        println(s"read $round $device " + shown.map(i => s"${collector.metrics(i)}=${collector.metricRate(device, i)}").mkString(" "))
      }
    }
  }
}

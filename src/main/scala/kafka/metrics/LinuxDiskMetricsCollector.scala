/*
 * Turns the per-device counters in the diskstats file under procRoot into per-second rates,
 * keeping one previous sample per device and metric. Construction reads the file once to fix the
 * device list and how many metric columns exist. metricRate rereads the file on every call, finds
 * the device's row and column, and compares the value with the stored sample. All calls share the
 * mutable prevState and run under the instance lock.
 */
package kafka.metrics

import java.nio.file.{Files, Paths}
import org.apache.kafka.common.utils.Time
import org.slf4j.Logger
import scala.jdk.CollectionConverters._

class LinuxDiskMetricsCollector(procRoot: String, val time: Time, val logger: Logger) {

  def usable(): Boolean =
    statPath.toFile.exists() && Files.readAllLines(statPath).asScala.nonEmpty
  /**
   * Must stay above devices and maxFieldId, because usable reads this val, which would still be
   * null if they ran first.
   */
  private val statPath = Paths.get(procRoot, "diskstats")
  private val DEVICE_NAME_FIELD_ID = 2
  val devices: Array[String] =
    if (usable()) {
      Files.readAllLines(statPath).asScala
        .map(line => line.trim.split("\\s+"))
        .filter(nums =>
          nums.length > DEVICE_NAME_FIELD_ID)
        .map(nums => nums(DEVICE_NAME_FIELD_ID))
        .toArray
    } else {
      new Array[String](0)
    }

  /**
   * Counts the columns after the device name on the first line. A 20-column line gives 20 - 2 - 1
   * = 17, so metrics keeps all 17 names; a 14-column line keeps only the first 11.
   */
  private val maxFieldId = if (usable()) {
    Files.readAllLines(statPath).asScala.head.trim
      .split("\\s+").length - DEVICE_NAME_FIELD_ID - 1
  } else
    0

  // Metric names in the order of the stat columns that follow the device name.
  val metrics: Array[String] = Array[String] (
    // reads completed
    "reads-completed",
    // reads merged
    "reads-merged",
    // sectors read
    "sectors-read",
    // time spent reading (ms)
    "time-spent-reading-ms",
    // writes completed
    "writes-completed",
    // writes merged
    "writes-merged",
    // sectors written
    "sectors-written",
    // time spent writing (ms)
    "time-spent-writing-ms",
    // I/Os in progress, the actual disk queue length; returned as is
    "IOs-currently-in-progress",
    // Time spent doing I/Os (ms).
    "time-spent-doing-IOs-ms",
    // weighted time spent doing I/Os, to measure disk queuing time
    "weighted-time-spent-doing-IOs-ms",
    // discards completed
    "discards-completed",
    // discards merged
    "discards-merged",
    // sectors discarded
    "sectors-discarded",
    // time spent discarding (ms)
    "time-spent-discarding-ms",
    // total disk flush requests
    "flush-requests-completed",
    // time spent flushing (ms)
    "time-spent-flushing-ms"
  ).slice(0, maxFieldId)

  /**
   * Index 8, IOs-currently-in-progress, is a current level rather than a running total, so
   * metricRate returns it raw instead of as a rate.
   */
  private val directReturnFields = Set(8)
  // map of device -> per-metric (timestamp, last counter value)
  private val prevState = scala.collection.mutable.Map[String, Array[(Long, Long)]]()

  devices.foreach(device => {
    // A zero timestamp marks a metric with no sample yet.
    prevState(device) = Array.fill(metrics.length)((0L, 0L))
  })

  /**
   * Returns the per-second rate of the given metric for the device,
   * the raw value for directly returned metrics, or -1.0 when unavailable.
   */
  def metricRate(device: String, index: Int): Double = synchronized {
    if (!prevState.contains(device)
      || index >= metrics.length
      || index < 0) {
      return -1.0
    }
    try {
      // Keeps only rows that name the device and are long enough to hold column index + 3, which
      // is the metric index shifted past the device name field.
      val validLines = Files.readAllLines(statPath).asScala.map(line =>
        line.trim.split("\\s+")).filter(nums =>
        nums.length > index + DEVICE_NAME_FIELD_ID + 1 && nums(
          DEVICE_NAME_FIELD_ID).equals(device))
      if (validLines.isEmpty) { // device does not exist.
        return -1.0
      }
      val now = time.milliseconds()
      val value = validLines.head(index + DEVICE_NAME_FIELD_ID + 1).toLong
      if (directReturnFields.contains(index)) {
        return value.toDouble
      }
      val prevSample = prevState(device)(index)
      var curInterval = 0L
      var valueDiff = -1.0
      // The first read only stores the sample and reports 0.0.
      if (prevSample._1 == 0L) { // no interval available,
        // reset the counters.
        prevState(device)(index) = (now, value)
        return 0.0
      } else {
        curInterval = now - prevSample._1
        // When the clock has not advanced, the stored sample is left untouched.
        if (curInterval <= 0) { // time interval unavailable.
          return -1.0
        } else {
          valueDiff = value - prevState(device)(index)._2
          // reset the counters.
          prevState(device)(index) = (now, value)
        }
      }
      // For example, stored (1000 ms, 500) and now (3000 ms, 900) give 400 / 2.0 = 200.0 per
      // second.
      valueDiff / (curInterval.toDouble / 1000)
    } catch {
      // Any read or parse failure, such as a non-numeric column, is logged and reported as -1.0.
      case e: Throwable =>
        logger.warn("Unable to retrieve disk metrics", e)
        -1.0
    }
  }

}

/*
 * Metrics helpers shared by the cluster link code.
 */
package org.apache.kafka.server.link

import java.util.UUID

import org.apache.kafka.common.metrics.{MetricConfig, Metrics, Sensor}
import org.apache.kafka.common.metrics.stats.Value

object ClusterLinkMetricsUtils {
  /**
   * A sensor for one link whose "active-link-count" metric reads the last recorded value, 1 while
   * the link is active and 0 otherwise. The link id is both in the sensor name and a tag, so links
   * of the same mode do not clash.
   */
  def createActiveLinkCountSensor(metrics: Metrics, linkId: UUID, mode: String, tags: java.util.Map[String, String],
                                  suffix: String, inactiveSensorExpirationSecs: Long): Sensor = {
    val sensor = metrics.sensor(s"active-link-count-$linkId$suffix", new MetricConfig(), inactiveSensorExpirationSecs)
    val metricTags = new java.util.HashMap[String, String](tags)
    metricTags.put("mode", mode)
    metricTags.put("link-id", linkId.toString)
    sensor.add(metrics.metricName("active-link-count", "cluster-link-metrics",
      "Whether the cluster link is active (1) or not (0).", metricTags), new Value())
    sensor
  }
}

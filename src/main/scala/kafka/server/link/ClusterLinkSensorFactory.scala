/*
 * Builds the counting sensors of cluster links: a total and a rate per sensor, optionally feeding
 * a broker-wide parent sensor.
 */
package kafka.server.link

import org.apache.kafka.common.metrics.{Metrics, Sensor}
import org.apache.kafka.common.metrics.stats.{CumulativeSum, Rate}

import scala.jdk.CollectionConverters._

/**
 * The tags are put on every metric this factory names; the broker-wide factory passes none.
 */
class ClusterLinkSensorFactory(metrics: Metrics, tags: Map[String, String]) {
  /**
   * The sensor is named from name, the link name when given and the extra tag values, so the
   * broker-wide sensors of each mode and each link's sensors stay apart.
   */
  def createSensor(linkName: Option[String], parent: Option[Sensor], name: String, description: String,
                   extraTags: Map[String, String] = Map.empty): Sensor = {
    // Extra tags are sorted by key and add only their values. E.g. name acls-added, link east and
    // extra tags {k -> source} give acls-added-east-source.
    val sensorName = (Seq(name) ++ linkName ++ extraTags.toSeq.sorted.map(_._2)).mkString("-")
    // Each parent gets everything this sensor records, so a link's counts also add up in the
    // broker-wide sensor.
    val sensor = metrics.sensor(sensorName, parent.toSeq: _*)
    // On equal keys the extra tags win over the factory's tags.
    val metricTags = (tags ++ extraTags).asJava
    // Each sensor records into a running total and a rate, named name-total and name-rate in the
    // cluster link metrics group.
    sensor.add(metrics.metricName(s"$name-total", ClusterLinkMetrics.metricsGroup, s"Total number of $description", metricTags),
      new CumulativeSum())
    sensor.add(metrics.metricName(s"$name-rate", ClusterLinkMetrics.metricsGroup, s"Rate of $description", metricTags), new Rate())
    sensor
  }
}

/** The broker-wide sensors that every link's sensors feed. */
class ClusterLinkBrokerMetrics(metrics: Metrics) {
  /**
   * With no base tags, only the mode tag keeps the destination and source reverse connection
   * metrics apart.
   */
  private val factory = new ClusterLinkSensorFactory(metrics, Map.empty)
  private def destTag = ClusterLinkMetrics.linkModeTag(LinkMode.Destination)
  private def sourceTag = ClusterLinkMetrics.linkModeTag(LinkMode.Source)

  val linkedTopicPartitionAdditionSensor: Sensor = factory.createSensor(None, None,
    "linked-topic-partition-addition", "topic partition additions")
  val linkedLeaderEpochChangeSensor: Sensor = factory.createSensor(None, None,
    "linked-leader-epoch-change", "leader elections triggered due to source leader changes")
  val aclsAddedSensor: Sensor = factory.createSensor(None, None, "acls-added", "ACLs added")
  val aclsAddFailedSensor: Sensor = factory.createSensor(None, None, "acls-add-failed", "ACLs which failed to be added")
  val aclsDeletedSensor: Sensor = factory.createSensor(None, None, "acls-deleted", "ACLs deleted")
  val aclsDeleteFailedSensor: Sensor = factory.createSensor(None, None, "acls-delete-failed", "ACLs which failed to be deleted")
  val consumerOffsetCommitSensor: Sensor = factory.createSensor(None, None,
    "consumer-offset-committed", "groups whose consumer offsets were synced")
  val consumerOffsetCommitFailedSensor: Sensor = factory.createSensor(None, None,
    "consumer-offset-commit-failed", "groups which failed to sync consumer offsets")
  val topicConfigUpdateSensor: Sensor = factory.createSensor(None, None, "topic-config-update", "topic config updates")
  val topicConfigUpdateFailedSensor: Sensor = factory.createSensor(None, None,
    "topic-config-update-failed", "failed topic config updates")
  /**
   * These metric names match the source ones below. The mode tag's value goes into the sensor
   * name, so the two stay separate sensors.
   */
  val destReverseConnectionCreatedSensor: Sensor = factory.createSensor(None, None,
    "reverse-connection-created", "reverse connections created in the destination cluster", destTag)
  val destReverseConnectionClosedSensor: Sensor = factory.createSensor(None, None,
    "reverse-connection-closed", "reverse connections closed in the destination cluster", destTag)
  val sourceReverseConnectionCreatedSensor: Sensor = factory.createSensor(None, None,
    "reverse-connection-created", "reverse connections created in the source cluster", sourceTag)
  val sourceReverseConnectionClosedSensor: Sensor = factory.createSensor(None, None,
    "reverse-connection-closed", "reverse connections closed in the source cluster", sourceTag)
  val sourceReverseConnectionFailedSensor: Sensor = factory.createSensor(None, None,
    "reverse-connection-failed", "reverse connections in the source cluster that failed", sourceTag)

  /**
   * Removing each sensor by name also removes its total and rate metrics from the registry.
   */
  def shutdown(): Unit = Seq(linkedTopicPartitionAdditionSensor, linkedLeaderEpochChangeSensor, aclsAddedSensor,
    aclsAddFailedSensor, aclsDeletedSensor, aclsDeleteFailedSensor, consumerOffsetCommitSensor,
    consumerOffsetCommitFailedSensor, topicConfigUpdateSensor, topicConfigUpdateFailedSensor,
    destReverseConnectionCreatedSensor, destReverseConnectionClosedSensor, sourceReverseConnectionCreatedSensor,
    sourceReverseConnectionClosedSensor, sourceReverseConnectionFailedSensor).foreach(s => metrics.removeSensor(s.name))
}

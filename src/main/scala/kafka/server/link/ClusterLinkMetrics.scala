/*
 * Registers and later removes the metrics for one cluster link on this broker. Gauges are
 * recomputed on every read from the link manager, the active controller's linked-topic states, and
 * the link's fetcher and connection managers. Sensors are created for callers to record events
 * into. Metric names are built when the object is constructed, but nothing is registered until
 * startup(), and the sensor fields stay null until then. shutdown() removes every sensor that was
 * created and every gauge that addMetric recorded, which frees those names in the shared Metrics
 * registry.
 */
package kafka.server.link

import org.apache.kafka.common.MetricName
import org.apache.kafka.common.metrics.{MetricConfig, Metrics, Sensor}
import org.apache.kafka.common.metrics.stats.{Avg, CumulativeSum, Max, Rate}

import java.util.UUID
import ClusterLinkTopicState.Mirror
import ClusterLinkTopicState.StoppedMirror
import ClusterLinkTopicState.FailedMirror

import java.util.Collections
import org.apache.kafka.server.link.ClusterLinkMetricsUtils
import scala.jdk.CollectionConverters._

/**
 * Shared naming helpers: the default metric group, per-link sensor names, and mode-specific
 * descriptions and tag maps used by every ClusterLinkMetrics instance.
 */
object ClusterLinkMetrics {
  val metricsGroup = "cluster-link-metrics"

  /**
   * The full linkName, including any tenant prefix, goes into the sensor name, so each link gets
   * its own sensor in the shared registry.
   */
  def throttleTimeSensorName(linkName: String): String = {
    s"linked-fetcher-throttle-time-$linkName"
  }

  def unreachabilitySensorName(linkName: String): String = {
    s"link-source-unreachable-$linkName"
  }

  /**
   * Only Destination and Source have descriptions and any other mode throws. Because
   * linkCountMetricNames calls this during construction, building a ClusterLinkMetrics for such a
   * mode fails before startup.
   */
  def linkCountDescription(linkMode: LinkMode): String = {
    linkMode match {
      case LinkMode.Destination => "Number of destination links for this cluster."
      case LinkMode.Source => "Number of source links for this cluster."
      case _ => throw new IllegalArgumentException(s"Unsupported cluster link mode $linkMode")
    }
  }

  def controllerReverseConnectionDescription(linkMode: LinkMode): String = {
    linkMode match {
      case LinkMode.Destination => "Number of persistent reverse connections for this link from the source cluster to this broker."
      case LinkMode.Source => "Number of persistent reverse connections for this link from this broker to the destination controller."
      case _ => throw new IllegalArgumentException(s"Unsupported cluster link mode $linkMode")
    }
  }

  def reverseConnectionDescription(linkMode: LinkMode): String = {
    linkMode match {
      case LinkMode.Destination => "Total number of reverse connections for this link from source brokers to this broker."
      case LinkMode.Source => "Total number of reverse connections for this link from this broker to the destination brokers."
      case _ => throw new IllegalArgumentException(s"Unsupported cluster link mode $linkMode")
    }
  }
  
  /**
   * These small maps are merged with the link tags by newMetricName; for example,
   * linkModeTag(Destination) yields "mode" mapped to that mode's lowerCaseName.
   */
  def linkModeTag(linkMode: LinkMode): Map[String, String] = Map("mode" -> linkMode.lowerCaseName)
  def stateTag(state: String): Map[String, String] = Map("state" -> state)

}

/**
 * Holds metrics for a single link. brokerMetrics, when present, supplies the broker-wide sensors
 * that are handed to the per-link sensor factory, and tenant adds a tenant tag and sensor-name
 * suffix.
 */
class ClusterLinkMetrics(val linkName: String,
                         linkId: UUID,
                         linkMode: LinkMode,
                         manager: ClusterLinkManager,
                         brokerMetrics: Option[ClusterLinkBrokerMetrics],
                         val metrics: Metrics,
                         tenant: Option[String]) {
  import ClusterLinkMetrics._

  /**
   * With a tenant, the tenant name plus one separator character is cut from the front of linkName:
   * tenant "t1" and linkName "t1_east" give "east". A linkName shorter than the tenant length plus
   * one makes substring throw during construction.
   */
  private val unprefixedLinkName = tenant.map { t => linkName.substring(t.length + 1) }.getOrElse(linkName)

  /**
   * Base tags for every metric: link-name is always present, tenant only when one is given.
   * newMetricName appends these after extraTags, so on a key clash these values win.
   */
  private val tags: Map[String, String] = List(Some("link-name" -> unprefixedLinkName),
    tenant.map(t => "tenant" -> t)).flatten.toMap

  /**
   * Records every gauge added through addMetric so shutdown can remove it; sensors are tracked
   * through their own fields instead.
   */
  private val topLevelMetricsNames = collection.mutable.Buffer[MetricName]()

  /**
    * Gauge to track the number of links for each state (active, failed, or paused).
    */
  val linkCountMetricNames = Seq(ActiveClusterLink, FailedClusterLink, PausedClusterLink).map { state =>
    val countDescription = linkCountDescription(linkMode)
    val tags = linkModeTag(linkMode) ++ stateTag(state.name)

    // Pairs each link-state name with a "link-count" metric that differs only by its state tag;
    // startup wires each one to linkStateCount for that state.
    state.name -> newMetricName("link-count", countDescription,
      extraTags = tags)
  }

  /**
   * The global counts read linkedTopicStates, which is empty unless this broker hosts the active
   * controller, so they report 0 elsewhere.
   */
  val globalActiveMirrorTopicCountMetricName = newMetricName("global-active-mirror-topic-count",
    "Number of actively mirrored topics for the cluster. This metric is only shown on the controller.")
  val globalStoppedMirrorTopicCountMetricName = newMetricName("global-stopped-mirror-topic-count",
    "Number of stopped mirrored topics for the cluster. This metric is only shown on the controller.")
  val globalFailedMirrorTopicCountMetricName = newMetricName("global-failed-mirror-topic-count",
    "Number of failed mirrored topics for the cluster. This metric is only shown on the controller.")
  val globalPausedMirrorTopicCountMetricName = newMetricName("global-paused-mirror-topic-count",
    "Number of paused mirrored topics for the cluster. This metric is only shown on the controller.")
  val mirrorPartitionCountMetricName = newMetricName("mirror-partition-count",
    "Number of actively mirrored partitions on this broker.")
  val failedMirrorPartitionCountMetricName = newMetricName("failed-mirror-partition-count",
    "Number of failed mirrored partitions on this broker.")

  /**
   * Keys are topic-state names and values are only the adjective used in the description. All
   * entries share the name "mirror-topic-count" and are told apart by the state tag.
   */
  val mirrorTopicCountMetricNames = Map(
    TopicLinkMirror.name -> "active",
    TopicLinkPausedMirror.name -> "paused",
    TopicLinkFailedMirror.name -> "failed",
    TopicLinkPendingStoppedMirror.name -> "pending_stopped",
    TopicLinkStoppedMirror.name -> "stopped"
  ).map { case (state, action) => state ->
    newMetricName("mirror-topic-count",
      s"Number of $action mirrored topics for the cluster. This metric is only shown on the controller.",
      extraTags = stateTag(state))
  }

  /**
    * Gauge to track the current number of reverse connections (persistent only) for
    * - the source cluster to create on the destination controller, for the destination link.
    * - the destination controller to create on the source cluster, for the source link.
    */
  val controllerReverseConnectionMetricName = newMetricName(
    "controller-reverse-connection-count",
    controllerReverseConnectionDescription(linkMode),
    extraTags = linkModeTag(linkMode))

  /**
    * Gauge to track the current number of reverse connections (persistent and non-persistent) for
    * - the source brokers to create on the destination broker, for the destination link.
    * - the destination brokers to create on the source broker, for the source link.
    */
  val reverseConnectionMetricName = newMetricName(
    "reverse-connection-count",
    reverseConnectionDescription(linkMode),
    extraTags = linkModeTag(linkMode))

  /**
   * All sensors are null until startup() assigns them. sourceReverseConnectionFailedSensor is only
   * assigned for Source links, which is why shutdown wraps each one in Option.
   */
  var activeLinkCountSensor: Sensor = _
  var throttleTimeSensor: Sensor = _
  var linkedTopicPartitionAdditionSensor: Sensor = _
  var linkedLeaderEpochChangeSensor: Sensor = _
  var aclsAddedSensor: Sensor = _
  var aclsAddFailedSensor: Sensor = _
  var aclsDeletedSensor: Sensor = _
  var aclsDeleteFailedSensor: Sensor = _
  var consumerOffsetCommitSensor: Sensor = _
  var consumerOffsetCommitFailedSensor: Sensor = _
  var topicConfigUpdateSensor: Sensor = _
  var topicConfigUpdateFailedSensor: Sensor = _

  var linkSourceUnreachableSensor: Sensor = _
  var reverseConnectionCreatedSensor: Sensor = _
  var reverseConnectionClosedSensor: Sensor = _
  var sourceReverseConnectionFailedSensor: Sensor = _

  /**
   * Must run once, before any sensor field is used. It registers the state and topic gauges first,
   * then the sensors, then the reverse-connection gauges. A second call would try to add gauges
   * whose names are already registered.
   */
  def startup(): Unit = {

    linkCountMetricNames.foreach { case (state, name) => addMetric(name, () => linkStateCount(state)) }
    addMetric(globalActiveMirrorTopicCountMetricName, () => globalActiveMirrorTopicCount())
    addMetric(globalStoppedMirrorTopicCountMetricName, () => globalStoppedMirrorTopicCount())
    addMetric(globalFailedMirrorTopicCountMetricName, () => globalFailedMirrorTopicCount())
    addMetric(globalPausedMirrorTopicCountMetricName, () => globalPausedMirrorTopicCount())
    addMetric(mirrorPartitionCountMetricName, () => mirrorPartitionCount())
    addMetric(failedMirrorPartitionCountMetricName, () => failedMirrorPartitionCount())
    mirrorTopicCountMetricNames.foreach { case (state, name) => addMetric(name, () => mirrorTopicCount(state)) }

    // With a tenant, the helper gets a singleton "tenant" tag map and a ":tenant-<tenant>" suffix.
    // Without one, it gets an empty map and an empty suffix.
    activeLinkCountSensor = ClusterLinkMetricsUtils.createActiveLinkCountSensor(metrics,
      linkId, linkMode.lowerCaseName, tenant.map(t => Collections.singletonMap("tenant", t))
        .getOrElse(Collections.emptyMap()), tenant.map(t => s":tenant-$t").getOrElse(""), Long.MaxValue)

    // The throttle metrics use the "cluster-link" group instead of metricsGroup, but they still
    // carry the link tags through newMetricName.
    throttleTimeSensor = metrics.sensor(throttleTimeSensorName(linkName))
    throttleTimeSensor.add(newMetricName("fetch-throttle-time-avg",
      "The average throttle time in ms", group="cluster-link"), new Avg(), null)
    throttleTimeSensor.add(newMetricName("fetch-throttle-time-max",
      "The maximum throttle time in ms", group="cluster-link"), new Max(), null)

    // One sensor feeds both statistics, so each recorded failure raises the running total and the
    // rate together.
    linkSourceUnreachableSensor = metrics.sensor(unreachabilitySensorName(linkName))
    linkSourceUnreachableSensor.add(newMetricName("link-source-unreachable-total",
      "Total failures to reach the source-cluster"), new CumulativeSum(), null)
    linkSourceUnreachableSensor.add(newMetricName("link-source-unreachable-rate",
      "Rate of failures to reach the source-cluster"), new Rate(), null)

    // The factory receives the link tags so the sensors it builds carry link-name and tenant. Each
    // createSensor call is passed the matching broker-wide sensor when brokerMetrics is present,
    // or None otherwise.
    val factory = new ClusterLinkSensorFactory(metrics, tags)

    linkedTopicPartitionAdditionSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.linkedTopicPartitionAdditionSensor),
      "linked-topic-partition-addition", "topic partition additions")
    linkedLeaderEpochChangeSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.linkedLeaderEpochChangeSensor),
      "linked-leader-epoch-change", "leader elections triggered due to source leader changes")
    aclsAddedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.aclsAddedSensor),
      "acls-added", "ACLs added")
    aclsAddFailedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.aclsAddFailedSensor),
      "acls-add-failed", "ACLs which failed to be added")
    aclsDeletedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.aclsDeletedSensor),
      "acls-deleted", "ACLs deleted")
    aclsDeleteFailedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.aclsDeleteFailedSensor),
      "acls-delete-failed", "ACLs which failed to be deleted")
    consumerOffsetCommitSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.consumerOffsetCommitSensor),
      "consumer-offset-committed", "groups whose consumer offsets were synced")
    consumerOffsetCommitFailedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.consumerOffsetCommitFailedSensor),
      "consumer-offset-commit-failed", "groups which failed to sync consumer offsets")
    topicConfigUpdateSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.topicConfigUpdateSensor),
      "topic-config-update", "topic config updates")
    topicConfigUpdateFailedSensor = factory.createSensor(Some(linkName),
      brokerMetrics.map(_.topicConfigUpdateFailedSensor),
      "topic-config-update-failed", "failed topic config updates")

    val modeTag = linkModeTag(linkMode)

    // Destination and Source both get created and closed sensors under the same names, tagged by
    // mode, and only Source also gets the failed sensor. Other modes are already rejected during
    // construction, so the default case is not reached from a built instance.
    linkMode match {
      case LinkMode.Destination =>
        reverseConnectionCreatedSensor = factory.createSensor(Some(linkName),
          brokerMetrics.map(_.destReverseConnectionCreatedSensor),
          "reverse-connection-created",
          s"reverse connections created in the ${LinkMode.Destination.lowerCaseName} cluster", modeTag)
        reverseConnectionClosedSensor = factory.createSensor(Some(linkName),
          brokerMetrics.map(_.destReverseConnectionClosedSensor),
          "reverse-connection-closed",
          s"reverse connections closed in the ${LinkMode.Destination.lowerCaseName} cluster", modeTag)
      case LinkMode.Source =>
        reverseConnectionCreatedSensor = factory.createSensor(Some(linkName),
          brokerMetrics.map(_.sourceReverseConnectionCreatedSensor),
          "reverse-connection-created",
          s"reverse connections created in the ${LinkMode.Source.lowerCaseName} cluster", modeTag)
        reverseConnectionClosedSensor = factory.createSensor(Some(linkName),
          brokerMetrics.map(_.sourceReverseConnectionClosedSensor),
          "reverse-connection-closed",
          s"reverse connections closed in the ${LinkMode.Source.lowerCaseName} cluster", modeTag)
        sourceReverseConnectionFailedSensor = factory.createSensor(Some(linkName),
          brokerMetrics.map(_.sourceReverseConnectionFailedSensor),
          "reverse-connection-failed",
          s"reverse connections in the ${LinkMode.Source.lowerCaseName} cluster that failed", modeTag)
      case _ => throw new IllegalArgumentException(s"Unsupported cluster link mode $linkMode")
    }

    // One gauge counts persistent reverse connections only, and the other counts persistent and
    // non-persistent together; both read 0 when the link has no matching connection manager.
    addMetric(controllerReverseConnectionMetricName, () => reverseConnectionCount(persistentOnly = true))
    addMetric(reverseConnectionMetricName, () => reverseConnectionCount(persistentOnly = false))
  }

  /**
   * Each sensor is removed by name only if it was created, and gauges are removed through the
   * names addMetric recorded. Called before startup, it removes nothing.
   */
  def shutdown(): Unit = {
    Seq(activeLinkCountSensor, throttleTimeSensor,
      linkedTopicPartitionAdditionSensor, linkedLeaderEpochChangeSensor, aclsAddedSensor,
      aclsAddFailedSensor, aclsDeletedSensor, aclsDeleteFailedSensor, consumerOffsetCommitSensor,
      consumerOffsetCommitFailedSensor, topicConfigUpdateSensor, topicConfigUpdateFailedSensor,
      linkSourceUnreachableSensor, reverseConnectionCreatedSensor, reverseConnectionClosedSensor,
      sourceReverseConnectionFailedSensor)
      .foreach(s => Option(s).foreach(s => metrics.removeSensor(s.name)))
    topLevelMetricsNames.foreach(metrics.removeMetric)
  }

  /**
   * Counts linked topics of this link whose state object is a Mirror; this is 0 on brokers that
   * are not the active controller.
   */
  private def globalActiveMirrorTopicCount(): Int = {
    linkedTopicStates().count {
      case _: Mirror => true
      case _ => false
    }
  }

  private def globalStoppedMirrorTopicCount(): Int = {
    linkedTopicStates().count {
      case _: StoppedMirror => true
      case _ => false
    }
  }

  /**
   * Counts only FailedMirror states for this link, using the same controller-only source as the
   * other global counts.
   */
  private def globalFailedMirrorTopicCount(): Int = {
    linkedTopicStates().count {
      case _: FailedMirror => true
      case _ => false
    }
  }

  /**
   * Nonzero only when the link resolves to an id whose client manager config has clusterLinkPaused
   * set. In that case every linked topic except a StoppedMirror counts as paused, failed ones
   * included: five topics with one stopped give 4.
   */
  private def globalPausedMirrorTopicCount(): Int = {
    if (manager.resolveLinkId(linkName).exists(id => manager.clientManager(id).exists(_.currentConfig.clusterLinkPaused))) {
      linkedTopicStates().count {
        case _: StoppedMirror => false
        case _ => true
      }
    } else 0
  }

  /**
   * Option guards a null controller, and the filter keeps only an active one, so other brokers see
   * an empty collection. Topics are matched on the full linkName, including any tenant prefix.
   */
  private def linkedTopicStates(): Iterable[ClusterLinkTopicState] = {
    Option(manager.controller).filter(_.isActive)
      .map(_.controllerContext.linkedTopics.values).getOrElse(Iterable.empty)
      .filter(cl => cl.linkName == linkName)
  }

  /**
   * Yields a fetcher only when the link id resolves and its fetcher manager is a
   * ClusterLinkFetcherManager; any other result becomes None, so callers report 0.
   */
  private def fetcherManager(): Option[ClusterLinkFetcherManager] = {
    manager.resolveLinkId(linkName).flatMap(id => manager.fetcherManager(id))
      .flatMap {
        case fetchManager: ClusterLinkFetcherManager => Some(fetchManager)
        case _ => None
      }
  }

  /**
   * Resolves the link's connection manager and chooses persistent or total counts by its type. An
   * unknown link, a missing manager or any other manager type gives 0.
   */
  private def reverseConnectionCount(persistentOnly: Boolean): Int = {
    manager.resolveLinkId(linkName)
      .flatMap(id => manager.connectionManager(id))
      .map {
        case destManager: ClusterLinkDestConnectionManager =>
          if (persistentOnly) destManager.persistentConnectionCount else destManager.reverseConnectionCount
        case sourceManager: ClusterLinkSourceConnectionManager =>
          if (persistentOnly) sourceManager.persistentConnectionCount else sourceManager.reverseConnectionCount
        case _ => 0
      }
      .getOrElse(0)
  }

  /**
   * Reads the count from the link's fetcher manager when there is one, otherwise 0.
   */
  private def mirrorPartitionCount(): Int =
    fetcherManager().map(_.mirrorPartitionCount).getOrElse(0)

  private def failedMirrorPartitionCount(): Int =
    fetcherManager().map(_.failedMirrorPartitionCount).getOrElse(0)

  /**
   * The paused entry reuses the config-driven paused count instead of matching state names. Every
   * other key is compared with each topic state's name, so the "stopped" gauge counts topics whose
   * state name equals TopicLinkStoppedMirror.name.
   */
  private def mirrorTopicCount(state: String): Int =
    if (state == TopicLinkPausedMirror.name) {
      globalPausedMirrorTopicCount()
    } else {
      linkedTopicStates().count(cl => cl.state.name == state && cl.linkName == linkName)
    }

  /**
   * Returns 1 only for the link's current state name, so at most one of the link-count gauges
   * reads 1 at any time.
   */
  private def linkStateCount(state: String): Int = if (manager.linkState(linkName).name == state) 1 else 0

  /**
   * Defaults to metricsGroup. extraTags come first in the merge so the link tags override any
   * duplicate key.
   */
  private def newMetricName(name: String, description: String, group: String = metricsGroup,
                            extraTags: Map[String, String] = Map.empty): MetricName = {
    new MetricName(name, group, description, (extraTags ++ tags).asJava)
  }

  /**
   * The lambda ignores the config and timestamp and calls value on every read, so the gauge always
   * reflects current state; Int results widen to Double. The name is recorded for removal in
   * shutdown.
   */
  private def addMetric(name: MetricName, value: () => Double): Unit = {
    metrics.addMetric(name, (_: MetricConfig, _: Long) => value())
    topLevelMetricsNames += name
  }
}

package kafka.server.link

import java.util.UUID

import kafka.server.KafkaServer
import kafka.server.link.ClusterLinkTopicState.{Mirror, PendingStoppedMirror}
import kafka.zk.ClusterLinkData
import org.apache.kafka.common.MetricName

import scala.jdk.CollectionConverters._

/**
 * The broker's part: a broker stand-in starts its ClusterLinkManager with two destination links,
 * one of them a tenant's; the controller gets linked topics; a link is paused and unpaused.
 */
object ClusterLinkExample {
  /**
   * Every link config gets a local bootstrap server; later pairs override it, since Map ++ keeps
   * the right-hand value.
   */
  def config(props: (String, String)*): ClusterLinkConfig =
    new ClusterLinkConfig((Map("bootstrap.servers" -> "localhost:9092") ++ props).asJava)

  def show(broker: KafkaServer, step: String): Unit = {
    println(s"== $step (link gauges that are not 0)")
    // Metrics ending in -total or -rate come from sensors, so this keeps the other link metrics,
    // such as gauges, and only those whose value is not 0.0.
    broker.metrics.metrics.asScala.toSeq
      .filter { case (name, metric) => name.group == "cluster-link-metrics" && !name.name.matches(".*-(total|rate)") &&
        metric.metricValue != 0.0 }
      .map { case (name, metric) => s"  ${describe(name)} = ${metric.metricValue}" }.sorted.foreach(println)
    println(s"  topics: ${broker.controller.controllerContext.linkedTopics.toSeq.sortBy(_._1)
      .map { case (topic, state) => s"$topic=${state.state.name}" }.mkString(" ")}")
  }

  private def describe(name: MetricName): String =
    // Tags are sorted so output order is stable, and link-id is dropped since each link here has a
    // random UUID.
    name.name + name.tags.asScala.toSeq.sorted.filter(_._1 != "link-id").map { case (k, v) => s"$k=$v" }.mkString("{", ",", "}")

  def main(args: Array[String]): Unit = {
    val broker = KafkaServer(brokerId = 1, clusterId = "local-cluster", isController = true, liveBrokerIds = Set(1))
    broker.startup()
    val manager = broker.clusterLinkManager
    val east = ClusterLinkData("east", UUID.randomUUID(), Some("east-cluster"), None)
    val tenantLink = ClusterLinkData("t1_west", UUID.randomUUID(), Some("west-cluster"), Some("t1_"))
    manager.addClusterLink(east, config())
    manager.addClusterLink(tenantLink, config())
    show(broker, "two destination links added")

    broker.controller.setLinkedTopicState("orders", Some(Mirror("east", east.linkId)))
    broker.controller.setLinkedTopicState("payments", Some(PendingStoppedMirror("east", east.linkId)))
    show(broker, "orders mirrored, payments pending stop (finished by the controller listener)")

    manager.reconfigureClusterLink("east", config(ClusterLinkConfig.ClusterLinkPausedProp -> "true"))
    show(broker, "east paused")
    manager.reconfigureClusterLink("east", config())
    show(broker, "east unpaused")

    // If adding this link throws, the message is printed and the example goes on.
    try manager.addClusterLink(ClusterLinkData("north", UUID.randomUUID(), Some("north-cluster"), None),
      config("link.mode" -> "SOURCE", "connection.mode" -> "INBOUND", "local.listener.name" -> "LINK"))
    catch { case e: Exception => println(s"== adding a source link with inbound connections failed: ${e.getMessage}") }
    manager.removeClusterLink("t1_west")
    show(broker, "t1_west removed")
    broker.shutdown()
  }
}

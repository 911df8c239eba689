/*
 * Drives ClusterLinkManager on a single broker that is the controller and the only live broker,
 * and reads results back through the broker's Metrics registry. The tests follow the per-link
 * metrics from a link's addition to its removal. They show that a failed state wins over paused
 * and that global mirror-topic counts come from the controller's linked-topic states only while
 * the controller is active. They also show that the controller listener turns pending-stopped
 * mirrors of known links into stopped ones, and that a refused link leaves no id or metric behind.
 */
package kafka.server.link

import java.util.UUID

import kafka.server.KafkaServer
import kafka.server.link.ClusterLinkTopicState._
import kafka.zk.ClusterLinkData
import org.apache.kafka.common.{MetricName, TopicPartition}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.jdk.CollectionConverters._

class ClusterLinkManagerTest {
  private val broker = KafkaServer(brokerId = 1, clusterId = "local", isController = true, liveBrokerIds = Set(1))
  private val manager = broker.clusterLinkManager
  private val controller = broker.controller
  private val east = ClusterLinkData("east", UUID.randomUUID(), Some("remote"), None)

  @AfterEach def tearDown(): Unit = broker.shutdown()

  private def config(props: (String, String)*) =
    // Given props are appended after the default bootstrap.servers, so a caller's value replaces
    // it.
    new ClusterLinkConfig((Map("bootstrap.servers" -> "localhost:9092") ++ props).asJava)
  private def paused = config(ClusterLinkConfig.ClusterLinkPausedProp -> "true")
  private def metricName(name: String, tags: (String, String)*) =
    new MetricName(name, "cluster-link-metrics", "", (Map("link-name" -> "east") ++ tags).asJava)
  private def metric(name: String, tags: (String, String)*): Option[Double] =
    // A metric that is not registered comes back from Metrics.metric as null, which Option turns
    // into None.
    Option(broker.metrics.metric(metricName(name, tags: _*))).map(_.metricValue.asInstanceOf[Double])
  private def linkCount(state: String) = metric("link-count", "mode" -> "destination", "state" -> state).get
  private def activeLinkCount(link: ClusterLinkData) = Option(broker.metrics.metric(new MetricName("active-link-count",
    "cluster-link-metrics", "", Map("mode" -> "destination", "link-id" -> link.linkId.toString).asJava))).map(_.metricValue)
  private def setState(topic: String, state: ClusterLinkTopicState) = controller.setLinkedTopicState(topic, Some(state))

  @Test def linkMetricsFollowTheLink(): Unit = {
    broker.startup()
    manager.addClusterLink(east, config())
    // A new unpaused link counts 1 under state active and 0 under paused and failed.
    assertEquals(Seq(1.0, 0.0, 0.0), Seq("active", "paused", "failed").map(linkCount))
    val fetcher = manager.fetcherManager(east.linkId).get.asInstanceOf[ClusterLinkFetcherManager]
    fetcher.addPartitions(Set(new TopicPartition("t", 0), new TopicPartition("t", 1)))
    fetcher.markPartitionFailed(new TopicPartition("t", 1))
    // Two partitions are added and one is marked failed, so the mirror partition count is 2 and
    // the failed count is 1.
    assertEquals((Some(2.0), Some(1.0)), (metric("mirror-partition-count"), metric("failed-mirror-partition-count")))
    // The per-link sensor is named after the link, and one record shows up as 1.0 in the untagged
    // acls-added-total.
    broker.metrics.getSensor("acls-added-east").record()
    assertEquals(1.0, broker.metrics.metric(new MetricName("acls-added-total", "cluster-link-metrics", "",
      java.util.Collections.emptyMap())).metricValue)
    manager.removeClusterLink("east")
    // Removing the link unregisters its link-count, acls-added-total and active-link-count
    // metrics.
    assertEquals((None, None, None), (metric("link-count", "mode" -> "destination", "state" -> "active"),
      metric("acls-added-total"), activeLinkCount(east)))
  }

  @Test def linkStatePrecedence(): Unit = {
    // The bootstrap address cannot be used and the link is also paused; the expected state is
    // failed, so failure takes precedence over pause.
    manager.addClusterLink(east, config("bootstrap.servers" -> "not-an-address", ClusterLinkConfig.ClusterLinkPausedProp -> "true"))
    assertEquals(FailedClusterLink, manager.linkState("east"))
    assertEquals(1.0, linkCount("failed"))
    val west = ClusterLinkData("west", UUID.randomUUID(), None, None)
    manager.addClusterLink(west, paused)
    assertEquals(PausedClusterLink, manager.linkState("west"))
  }

  @Test def mirrorTopicCountsOnTheActiveControllerOnly(): Unit = {
    manager.addClusterLink(east, config())
    setState("a", Mirror("east", east.linkId))
    setState("b", FailedMirror("east", east.linkId))
    setState("c", StoppedMirror("east", east.linkId))
    // Topic d belongs to a link the manager does not hold, so it stays out of every count below.
    setState("d", Mirror("other", UUID.randomUUID()))
    val counts = () => Seq("global-active-mirror-topic-count", "global-failed-mirror-topic-count",
      "global-stopped-mirror-topic-count", "global-paused-mirror-topic-count").map(metric(_).get)
    assertEquals(Seq(1.0, 1.0, 1.0, 0.0), counts())
    assertEquals(Some(1.0), metric("mirror-topic-count", "state" -> "FAILED"))
    manager.reconfigureClusterLink("east", paused)
    // After the pause, a and b keep their active and failed counts and are also counted as paused
    // (2). c is stopped and is not counted as paused.
    assertEquals(Seq(1.0, 1.0, 1.0, 2.0), counts(), "a stopped mirror is not paused")
    assertEquals(Some(2.0), metric("mirror-topic-count", "state" -> "PAUSED"))
    // Once the controller is inactive, every global count reads 0, although the topic states are
    // unchanged.
    controller.isActive = false
    assertEquals(Seq(0.0, 0.0, 0.0, 0.0), counts())
  }

  @Test def tenantLinkTags(): Unit = {
    manager.addClusterLink(ClusterLinkData("t1_west", UUID.randomUUID(), None, Some("t1_")), config())
    // With tenant prefix t1_, the link-count tags show link-name west and tenant t1, while the
    // sensor below keeps the full name t1_west.
    assertEquals(1.0, broker.metrics.metric(new MetricName("link-count", "cluster-link-metrics", "",
      Map("link-name" -> "west", "tenant" -> "t1", "mode" -> "destination", "state" -> "active").asJava)).metricValue)
    assertNotNull(broker.metrics.getSensor("acls-added-t1_west"))
  }

  @Test def connectionLifecycleMovesActiveLinkCount(): Unit = {
    manager.addClusterLink(east, config())
    // active-link-count reads 1 while the link runs, 0 once it is paused and 1 again after
    // resuming; it is unregistered on removal.
    assertEquals(Some(1.0), activeLinkCount(east))
    manager.reconfigureClusterLink("east", paused)
    assertEquals(Some(0.0), activeLinkCount(east))
    assertTrue(manager.connectionManager(east.linkId).get.currentConfig.clusterLinkPaused)
    manager.reconfigureClusterLink("east", config())
    assertEquals(Some(1.0), activeLinkCount(east))
    assertFalse(manager.clientManager(east.linkId).get.currentConfig.clusterLinkPaused)
    manager.removeClusterLink("east")
    assertEquals(None, activeLinkCount(east))
  }

  @Test def controllerListenerStopsPendingMirrors(): Unit = {
    manager.addClusterLink(east, config())
    // The pending topic is written straight into the context, so no change event fires for it. It
    // is only stopped when startup runs.
    controller.controllerContext.linkedTopics = Map("queued" -> PendingStoppedMirror("east", east.linkId))
    broker.startup()
    assertEquals(Some(StoppedMirror("east", east.linkId)), controller.controllerContext.linkedTopics.get("queued"))
    setState("now", PendingStoppedMirror("east", east.linkId))
    assertEquals(Some(StoppedMirror("east", east.linkId)), controller.controllerContext.linkedTopics.get("now"))
    // Both queued and now were stopped, so the global stopped count is 2.
    assertEquals(Some(2.0), metric("global-stopped-mirror-topic-count"))
    val pending = PendingStoppedMirror("east", east.linkId)
    controller.controllerContext.linkedTopics += "again" -> pending
    // The topic stays pending when a fresh listener is started and gets a change whose old and new
    // states are the same pending state.
    new ClusterLinkControllerListener(manager) { startup() }.onStateChange("again", Some(pending), Some(pending))
    assertEquals(Some(pending), controller.controllerContext.linkedTopics.get("again"))
    setState("unknown", PendingStoppedMirror("gone", UUID.randomUUID()))
    // A pending mirror of a link the manager does not know is left pending.
    assertTrue(controller.controllerContext.linkedTopics("unknown").isInstanceOf[PendingStoppedMirror])
  }

  @Test def sourceLinkWithInboundConnectionsIsRefused(): Unit = {
    val north = ClusterLinkData("north", UUID.randomUUID(), Some("remote"), None)
    // A source link with inbound connections is refused. The message names source connection
    // origination, and neither a link id nor any metric tagged north remains. The same name can
    // then be added with a plain config.
    val e = assertThrows(classOf[IllegalStateException], () => manager.addClusterLink(north,
      config("link.mode" -> "SOURCE", "connection.mode" -> "INBOUND", ClusterLinkConfig.LocalListenerNameProp -> "LINK")))
    assertTrue(e.getMessage.contains("source connection origination"))
    assertEquals(None, manager.resolveLinkId("north"))
    assertFalse(broker.metrics.metrics.keySet.asScala.exists(_.tags.get("link-name") == "north"))
    manager.addClusterLink(north, config())
    assertEquals(ActiveClusterLink, manager.linkState("north"))
  }
}

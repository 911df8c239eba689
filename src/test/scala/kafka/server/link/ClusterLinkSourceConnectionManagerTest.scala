/*
 * Runs a source-mode link with outbound connections from the local broker to a RemoteCluster of
 * brokers 1 and 2, with 2 as the controller. The broker is started and link out is added when the
 * test instance is built. The pair counts holds the persistent and reverse connection counts. The
 * persistent connection to the remote controller exists only while the local broker is controller.
 * InitiateReverseConnections requests add reverse connections, which appear as reversed channels
 * on the local listener LINK. Config changes, pausing and listener moves then act on those
 * connections.
 */
package kafka.server.link

import java.util.UUID
import java.util.concurrent.{CompletableFuture, ExecutionException}

import kafka.server.KafkaServer
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.{NetworkClient, RemoteCluster}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.{ClusterLinkPausedException, InvalidRequestException, NetworkException}
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData.EntryData
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.common.utils.Time
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.jdk.CollectionConverters._

class ClusterLinkSourceConnectionManagerTest {
  private val remote = new RemoteCluster("remote", Seq(1, 2), controllerId = 2)
  private val broker = KafkaServer(brokerId = 1, clusterId = "local", isController = true, liveBrokerIds = Set(1))
  private val link = ClusterLinkData("out", UUID.randomUUID(), Some("remote"), None)
  private val linkListener = new ListenerName("LINK")
  // Startup and link creation run as the instance is built, so manager below can fetch the link's
  // connection manager as a field.
  broker.startup()
  broker.clusterLinkManager.addClusterLink(link, config())
  private val manager = broker.clusterLinkManager.connectionManager(link.linkId).get.asInstanceOf[ClusterLinkSourceConnectionManager]

  @AfterEach def tearDown(): Unit = { broker.shutdown(); remote.close() }

  private def config(props: (String, String)*) = new ClusterLinkConfig((Map("bootstrap.servers" -> remote.bootstrapServers,
    "link.mode" -> "SOURCE", "connection.mode" -> "OUTBOUND", ClusterLinkConfig.LocalListenerNameProp -> "LINK") ++ props).asJava)
  /**
   * Polls every 10 ms for up to 10 s, then asserts once more so a timeout fails with the condition
   * still false.
   */
  private def waitFor(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 10000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(10)
    assertTrue(condition)
  }
  /**
   * With only the persistent connection up, both values are 1, and each reverse connection from a
   * request adds 1 to the second.
   */
  private def counts = (manager.persistentConnectionCount, manager.reverseConnectionCount)
  private def channels(listener: ListenerName = linkListener) = broker.socketServer.reversedChannels(listener)
  /**
   * Each entry is (initiate request id, source broker, target broker). setUp may change the
   * request data before it is sent to the local broker with the address of its LINK listener. The
   * link's UUID is carried over to Kafka's Uuid through its two 64-bit halves.
   */
  private def request(forward: Boolean, entries: (Int, Int, Int)*)(setUp: InitiateReverseConnectionsRequestData => Unit = _ => ()) = {
    val data = new InitiateReverseConnectionsRequestData()
      .setClusterLinkId(new Uuid(link.linkId.getMostSignificantBits, link.linkId.getLeastSignificantBits))
      .setSourceClusterId("local").setTargetClusterId("remote").setForwardToBroker(forward)
      .setEntries(entries.map { case (id, source, target) =>
        new EntryData().setInitiateRequestId(id).setSourceBrokerId(source).setTargetBrokerId(target) }.asJava)
    setUp(data)
    val address = broker.serverInfo.listeners.find(_.listenerName.get == "LINK").map(e => s"${e.host}:${e.port}").get
    broker.initiateReverseConnections(data, -1, address)
  }
  private def failure(future: CompletableFuture[Void]): Class[_] =
    assertThrows(classOf[ExecutionException], () => future.get()).getCause.getClass

  @Test def persistentConnectionFollowsControllerRole(): Unit = {
    // The persistent connection goes to remote broker 2, the remote controller, and shows up as
    // one reversed channel.
    waitFor(counts == ((1, 1)))
    assertEquals(1, remote.connections(2).size)
    assertEquals(1, channels().size)
    // Gaining the controller role again while connected opens no second persistent connection.
    broker.changeControllerRole(true)
    Thread.sleep(200)
    assertEquals(((1, 1), 1), (counts, remote.connections(2).size), "no second persistent connection")
    // Losing the role drops both counts at once, while the channel closes later, hence the wait.
    broker.changeControllerRole(false)
    assertEquals((0, 0), counts)
    waitFor(channels().isEmpty)
    broker.changeControllerRole(true)
    waitFor(counts == ((1, 1)))
    // When the remote side closes the persistent connection, a new one replaces it.
    remote.connections(2).head.close()
    waitFor(remote.connections(2).size == 1 && counts == ((1, 1)))
  }

  @Test def initiateRequests(): Unit = {
    waitFor(counts == ((1, 1)))
    val forwarded = request(forward = true, (1, 1, 1), (2, 5, 1))()
    forwarded.head.get()
    // The entry with source broker 5, which is not a live local broker, fails with
    // NetworkException when forwarded.
    assertEquals(classOf[NetworkException], failure(forwarded(1)))
    val direct = request(forward = false, (3, 1, 1), (4, 3, 1), (5, -1, 9))()
    direct.head.get()
    // The entry from source broker 3 and the entry with source -1 and target 9 both fail with
    // InvalidRequestException. Each of the two successful entries adds one reverse connection: 1 +
    // 2 = 3.
    assertEquals(Seq(classOf[InvalidRequestException], classOf[InvalidRequestException]), direct.tail.map(failure))
    assertEquals((1, 3), counts)
    waitFor(remote.connections(1).size == 2)
    // A source cluster id other than local fails every entry.
    val otherCluster = request(forward = false, (6, 1, 1), (7, 1, 2))(_.setSourceClusterId("elsewhere"))
    assertTrue(otherCluster.forall(f => failure(f) == classOf[InvalidRequestException]))
    broker.clusterLinkManager.reconfigureClusterLink("out", config(ClusterLinkConfig.ClusterLinkPausedProp -> "true"))
    // On a paused link the request throws ClusterLinkPausedException itself, instead of failing
    // the returned futures.
    assertThrows(classOf[ClusterLinkPausedException], () => request(forward = false, (8, 1, 1))())
  }

  @Test def reversedChannelsCloseAndMoveListener(): Unit = {
    waitFor(counts == ((1, 1)))
    request(forward = false, (1, 1, 1))().head.get()
    assertEquals(2, channels().size)
    // The channel carrying a request id is the one the request opened; the persistent channel has
    // none.
    val peerClosed = channels().find(_.reverseNode.requestId.isPresent).get
    waitFor(remote.connections(1).nonEmpty)
    remote.connections(1).head.close()
    waitFor(counts == ((1, 1)) && channels().size == 1)
    peerClosed.close()
    // Closing a channel that the remote close already removed does not lower the counts a second
    // time.
    assertEquals((1, 1), counts, "the close callback runs once")

    val held = channels().map(_.channel.socketChannel)
    // Changing the truststore location closes every reverse connection's socket.
    broker.clusterLinkManager.reconfigureClusterLink("out", config("ssl.truststore.location" -> "/tmp/ts"))
    assertTrue(held.forall(!_.isOpen), "a connection-reset key closes every reverse connection")

    // After moving to INTERNAL, the request is retried until the new remote client knows the
    // remote brokers. Its channel lands on INTERNAL, and a listener name the broker lacks is
    // refused.
    broker.clusterLinkManager.reconfigureClusterLink("out", config(ClusterLinkConfig.LocalListenerNameProp -> "INTERNAL"))
    // The new remote client knows the remote brokers once its first metadata update is in.
    waitFor(scala.util.Try(request(forward = false, (2, 1, 1))().head.get()).isSuccess)
    assertTrue(channels(new ListenerName("INTERNAL")).exists(_.reverseNode.requestId.isPresent))
    assertThrows(classOf[InvalidRequestException], () =>
      broker.clusterLinkManager.reconfigureClusterLink("out", config(ClusterLinkConfig.LocalListenerNameProp -> "NOPE")))
  }

  @Test def enableClusterLinkOnAnotherClient(): Unit = {
    // A separate NetworkClient with its own link metadata; until enableClusterLink hands it over,
    // its reverse connection manager fails requests with IllegalStateException.
    val metadata = new ClusterLinkMetadata(broker.config, "out", link.linkId, LinkMode.Source, 100, 300000)
    metadata.bootstrap(remote.nodes.map(n => new java.net.InetSocketAddress(n.host, n.port)).asJava)
    val client = new NetworkClient(metadata, Time.SYSTEM)
    client.poll(0, System.currentTimeMillis)
    def connect(requestId: Int = 11, target: Int = 1) =
      client.reverseConnectionManager.createReversibleConnection(requestId, target, linkListener, KafkaPrincipal.ANONYMOUS, 0).future
    assertEquals(classOf[IllegalStateException], failure(connect()))
    waitFor(counts == ((1, 1)))
    manager.enableClusterLink(new ClusterLinkNetworkClient(client), None)
    connect().get()
    assertEquals((1, 2), counts)
    // Request id -1 to broker 2 asks for a second persistent connection; it is refused and left
    // out of the counts.
    assertEquals(classOf[IllegalStateException], failure(connect(-1, 2)), "a second persistent connection is refused")
    assertEquals((1, 2), counts, "and not counted")
  }
}

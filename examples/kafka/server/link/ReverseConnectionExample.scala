/*
 * Sets up a RemoteCluster of brokers 1 and 2, with 2 as controller, and a local broker that is the
 * active controller with an outbound source link to it. It then drives the link's
 * ClusterLinkSourceConnectionManager through InitiateReverseConnections requests. Between steps,
 * gauges prints the manager's reverse and persistent connection counts and how many connections
 * each remote broker has accepted. waitFor polls every 20 ms for at most 10 seconds and returns
 * either way, so a printed count may not have reached the awaited value.
 */
package kafka.server.link

import java.util.UUID
import java.util.concurrent.CompletableFuture

import kafka.server.KafkaServer
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.RemoteCluster
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData.EntryData

import scala.jdk.CollectionConverters._

/**
 * The host's part: a remote cluster of two broker sockets (controller 2), and this broker, the
 * active controller, with a source link whose connections start here.
 */
object ReverseConnectionExample {
  def main(args: Array[String]): Unit = {
    val remote = new RemoteCluster("remote-cluster", Seq(1, 2), controllerId = 2)
    val broker = KafkaServer(brokerId = 1, clusterId = "local-cluster", isController = true, liveBrokerIds = Set(1))
    broker.startup()
    val link = ClusterLinkData("to-remote", UUID.randomUUID(), Some(remote.clusterId), None)
    broker.clusterLinkManager.addClusterLink(link, new ClusterLinkConfig(Map("bootstrap.servers" -> remote.bootstrapServers,
      "link.mode" -> "SOURCE", "connection.mode" -> "OUTBOUND", ClusterLinkConfig.LocalListenerNameProp -> "LINK").asJava))
    // The link mode is SOURCE, so addClusterLink built a source connection manager and the cast
    // holds.
    val manager = broker.clusterLinkManager.connectionManager(link.linkId).get.asInstanceOf[ClusterLinkSourceConnectionManager]
    // Host and port of this broker's LINK listener, the one named in the link config; get throws
    // if there is none.
    val linkAddress = broker.serverInfo.listeners.find(_.listenerName.get == "LINK").map(e => s"${e.host}:${e.port}").get

    def gauges(step: String): Unit = {
      println(s"$step: reverse-connection-count=${manager.reverseConnectionCount} " +
        s"controller-reverse-connection-count=${manager.persistentConnectionCount} " +
        s"remote connections accepted: broker 1=${remote.connections(1).size} broker 2=${remote.connections(2).size}")
    }
    def waitFor(condition: => Boolean): Unit = {
      val deadline = System.currentTimeMillis + 10000
      while (!condition && System.currentTimeMillis < deadline) Thread.sleep(20)
    }
    // Each entry is (request id, source broker, target broker). The futures are awaited in entry
    // order, and each result is printed before the futures are returned.
    def request(forward: Boolean, entries: (Int, Int, Int)*): Seq[CompletableFuture[Void]] = {
      val data = new InitiateReverseConnectionsRequestData()
        .setClusterLinkId(new Uuid(link.linkId.getMostSignificantBits, link.linkId.getLeastSignificantBits))
        .setSourceClusterId("local-cluster").setTargetClusterId(remote.clusterId).setForwardToBroker(forward)
        .setEntries(entries.map { case (id, source, target) =>
          new EntryData().setInitiateRequestId(id).setSourceBrokerId(source).setTargetBrokerId(target) }.asJava)
      val futures = broker.initiateReverseConnections(data, -1, linkAddress)
      entries.zip(futures).foreach { case ((id, source, target), future) =>
        // get wraps a failure in an ExecutionException, so the printed cause is the underlying
        // error.
        val result = try { future.get(); "connected" } catch { case e: Exception => s"failed: ${e.getCause}" }
        println(s"  request $id, source broker $source to remote broker $target: $result")
      }
      futures
    }

    // The manager's persistent connection to the remote controller, broker 2, is awaited on both
    // sides before any request.
    waitFor(manager.persistentConnectionCount == 1 && remote.connections(2).nonEmpty)
    gauges("persistent connection to the remote controller")
    println("forwarded request for two entries, source broker 5 is not live:")
    // Entry 2 names source broker 5, which is not among the live broker ids, which are only 1.
    request(forward = true, (1, 1, 1), (2, 5, 2))
    waitFor(remote.connections(1).nonEmpty)
    gauges("after the forwarded request")
    println("direct request with a wrong source broker id:")
    // Source broker 7 is not this broker's id of 1.
    request(forward = false, (3, 7, 1))
    gauges("after the direct request")
    // The remote end of broker 1's first connection is closed, then the wait is for the reverse
    // connection count to read 1.
    remote.connections(1).head.close()
    waitFor(manager.reverseConnectionCount == 1)
    gauges("remote broker 1 closed its channel")
    // Lists the ids of the channels the socket server holds as reversed on the LINK listener.
    println(s"channels on the LINK listener: ${broker.socketServer.reversedChannels(
      new org.apache.kafka.common.network.ListenerName("LINK")).map(_.channel.id).mkString(", ")}")
    broker.shutdown()
    remote.close()
  }
}

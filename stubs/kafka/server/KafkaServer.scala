/*
 * Stand-in for the broker: it holds its config, server info, controller, socket server and
 * metrics, creates and starts the ClusterLinkManager, and registers itself in-process under each
 * of its endpoints' addresses, where the admin client stand-in reaches it.
 */
package kafka.server

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}

import kafka.controller.KafkaController
import kafka.network.SocketServer
import kafka.server.link.ClusterLinkFactory.SourceConnectionManager
import kafka.server.link.ClusterLinkManager
import org.apache.kafka.common.{ClusterResource, Endpoint}
import org.apache.kafka.common.errors.{InvalidRequestException, NetworkException}
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network.{ClientInformation, ListenerName}
import org.apache.kafka.common.requests.{InitiateReverseConnectionsRequest, RequestContext}
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.authorizer.AuthorizerServerInfo

import scala.jdk.CollectionConverters._

case class BrokerServerInfo(clusterId: String, brokerId: Int, listeners: Seq[Endpoint], interBrokerListener: String)
    extends AuthorizerServerInfo {
  override def clusterResource: ClusterResource = new ClusterResource(clusterId)
  override def endpoints: java.util.Collection[Endpoint] = listeners.asJava
  override def interBrokerEndpoint: Endpoint = listeners.find(_.listenerName.get == interBrokerListener).get
}

class KafkaServer(val config: KafkaConfig, val serverInfo: BrokerServerInfo, val controller: KafkaController,
                  val socketServer: SocketServer, val metrics: Metrics) {
  val clusterLinkManager = new ClusterLinkManager(config, controller, socketServer, serverInfo, metrics, Time.SYSTEM,
    serverInfo.clusterId)

  private def addresses = serverInfo.listeners.map(e => s"${e.host}:${e.port}")

  def startup(): Unit = {
    addresses.foreach(KafkaServer.brokers.put(_, this))
    clusterLinkManager.startup()
  }

  def shutdown(): Unit = {
    clusterLinkManager.shutdown()
    addresses.foreach(KafkaServer.brokers.remove)
  }

  /** The controller role moves to or away from this broker. */
  def changeControllerRole(isActive: Boolean): Unit = {
    controller.isActive = isActive
    clusterLinkManager.onControllerChange(isActive)
  }

  /** An admin request that reached this broker on the listener at address, for broker brokerId. */
  def initiateReverseConnections(data: InitiateReverseConnectionsRequestData, brokerId: Int,
                                 address: String): Seq[CompletableFuture[Void]] = {
    if (brokerId != -1 && brokerId != config.brokerId)
      return KafkaServer.brokers.values.asScala.find(b => b.serverInfo.clusterId == serverInfo.clusterId && b.config.brokerId == brokerId)
        .getOrElse(throw new NetworkException(s"Broker $brokerId is not available"))
        .initiateReverseConnections(data, brokerId, address)
    val endpoint = serverInfo.listeners.find(e => s"${e.host}:${e.port}" == address).getOrElse(serverInfo.interBrokerEndpoint)
    // No request header: the request does not come over the wire.
    val context = new RequestContext(null, "admin", InetAddress.getLoopbackAddress, KafkaPrincipal.ANONYMOUS,
      new ListenerName(endpoint.listenerName.get), endpoint.securityProtocol, ClientInformation.EMPTY, false)
    val linkId = new UUID(data.clusterLinkId.getMostSignificantBits, data.clusterLinkId.getLeastSignificantBits)
    clusterLinkManager.connectionManager(linkId) match {
      case Some(manager: SourceConnectionManager) => manager.initiateReverseConnections(new InitiateReverseConnectionsRequest(data), context)
      case _ => throw new InvalidRequestException(s"No source cluster link with id $linkId")
    }
  }
}

object KafkaServer {
  private val brokers = new ConcurrentHashMap[String, KafkaServer]()

  private val nextPort = new java.util.concurrent.atomic.AtomicInteger(19092)

  def at(address: String): Option[KafkaServer] = Option(brokers.get(address))

  /**
   * A broker with an INTERNAL (inter-broker) and a LINK listener on localhost; their ports are
   * only the addresses it is registered under, nothing listens there.
   */
  def apply(brokerId: Int, clusterId: String, isController: Boolean, liveBrokerIds: Set[Int]): KafkaServer = {
    val props = new java.util.HashMap[String, AnyRef]()
    props.put("broker.id", brokerId.toString)
    val listeners = Seq("INTERNAL", "LINK").map(name =>
      new Endpoint(name, org.apache.kafka.common.security.auth.SecurityProtocol.PLAINTEXT, "localhost", nextPort.getAndIncrement))
    new KafkaServer(new KafkaConfig(props), BrokerServerInfo(clusterId, brokerId, listeners, "INTERNAL"),
      new KafkaController(isController, liveBrokerIds), new SocketServer, new Metrics())
  }
}

/*
 * The broker's entry to cluster linking: it creates the broker-wide link metrics and the
 * controller listener on startup, and for each link its metrics, client, fetcher and connection
 * managers, which it starts, reconfigures and shuts down as links are added, changed and removed.
 */
package kafka.server.link

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kafka.controller.KafkaController
import kafka.network.SocketServer
import kafka.server.KafkaConfig
import kafka.server.link.ClusterLinkFactory.{ClientManager, ConnectionManager, FetcherManager, SourceConnectionManager}
import kafka.utils.Logging
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.admin.{Admin, ConfluentAdmin}
import org.apache.kafka.common.config.internals.ConfluentConfigs
import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.authorizer.AuthorizerServerInfo

import scala.jdk.CollectionConverters._

/**
 * Keeps this broker's cluster links keyed by link id, and builds, changes and tears down the parts
 * of each. Add, reconfigure and remove are synchronized on the manager. Lookups and
 * onControllerChange read the concurrent map without that lock.
 */
class ClusterLinkManager(brokerConfig: KafkaConfig,
                         val controller: KafkaController,
                         socketServer: SocketServer,
                         serverInfo: AuthorizerServerInfo,
                         metrics: Metrics,
                         time: Time,
                         clusterId: String) extends Logging {

  /**
   * Holds the link data and every part built for it, so removal can shut each one down.
   */
  private case class Link(data: ClusterLinkData, metrics: ClusterLinkMetrics, clientManager: ClientManager,
                          fetcherManager: FetcherManager, connectionManager: ConnectionManager)

  private val links = new ConcurrentHashMap[UUID, Link]()
  /** None until startup: links added before it have no broker-wide parent sensors. */
  @volatile private var brokerMetrics: Option[ClusterLinkBrokerMetrics] = None
  @volatile private var controllerListener: Option[ClusterLinkControllerListener] = None

  logIdent = s"[ClusterLinkManager-broker-${brokerConfig.brokerId}] "

  /**
   * Broker metrics are built first, so links added afterwards get them as parents. The listener is
   * registered with the controller before its own startup runs.
   */
  def startup(): Unit = {
    brokerMetrics = Some(new ClusterLinkBrokerMetrics(metrics))
    val listener = new ClusterLinkControllerListener(this)
    controllerListener = Some(listener)
    controller.registerLinkedTopicListener(listener)
    listener.startup()
    info("Cluster link manager started")
  }

  /**
   * Both id and name must be new; e.g. a second link named east with a fresh UUID is still
   * rejected.
   */
  def addClusterLink(linkData: ClusterLinkData, config: ClusterLinkConfig): Unit = synchronized {
    if (links.containsKey(linkData.linkId) || resolveLinkId(linkData.linkName).isDefined)
      throw new InvalidRequestException(s"Cluster link '${linkData.linkName}' already exists")
    // The tenant prefix is passed without its trailing underscore, so t1_ becomes t1.
    val linkMetrics = new ClusterLinkMetrics(linkData.linkName, linkData.linkId, config.linkMode, this, brokerMetrics,
      metrics, linkData.tenantPrefix.map(_.stripSuffix("_")))
    linkMetrics.startup()
    try {
      // If the client manager throws, e.g. on bootstrap addresses that don't resolve, a failed one
      // holding the config replaces it. The link is still added, and linkState then reports it
      // failed.
      val clientManager = try new ClusterLinkClientManager(linkData, config, () => destAdmin()) catch {
        case e: Exception =>
          error(s"Cluster link '${linkData.linkName}' failed to start its clients", e)
          new ClusterLinkFailed.ClientManager(config)
      }
      val fetcherManager = new ClusterLinkFetcherManager
      // Exhaustive over the sealed LinkMode: source links get the manager that handles reverse
      // connections.
      val connectionManager = config.linkMode match {
        case LinkMode.Source => new ClusterLinkSourceConnectionManager(linkData, config, clusterId, None, linkMetrics,
          controller, socketServer, brokerConfig, serverInfo, time)
        case LinkMode.Destination => new ClusterLinkDestConnectionManager(linkData, config, clusterId, linkMetrics)
      }
      // The link is in the map before connection startup, so lookups during startup find it. If
      // startup throws, the link is removed and its connection and fetcher managers are shut down
      // before the error is rethrown.
      links.put(linkData.linkId, Link(linkData, linkMetrics, clientManager, fetcherManager, connectionManager))
      try connectionManager.startup() catch {
        case e: Throwable =>
          links.remove(linkData.linkId)
          connectionManager.shutdown()
          fetcherManager.shutdown()
          throw e
      }
    } catch {
      // Any failure above, the rethrown startup error included, also shuts down the link's metrics
      // started earlier.
      case e: Throwable =>
        linkMetrics.shutdown()
        throw e
    }
    info(s"Added cluster link '${linkData.linkName}' (${config.linkMode})")
  }

  def reconfigureClusterLink(linkName: String, newConfig: ClusterLinkConfig): Unit = synchronized {
    val link = linkByName(linkName)
    val oldValues = link.clientManager.currentConfig.originals
    val newValues = newConfig.originals
    // These are keys in either config whose original values differ, and a key dropped from the new
    // config counts too. E.g. adding cluster.link.paused=true gives {cluster.link.paused}.
    val updatedKeys = (oldValues.keySet.asScala ++ newValues.keySet.asScala).filter(k => oldValues.get(k) != newValues.get(k))
    // The client manager still holds the old config, which updatedKeys was computed against, until
    // its reconfigure below replaces it.
    link.connectionManager.reconfigure(newConfig, updatedKeys)
    link.clientManager.reconfigure(newConfig, updatedKeys)
  }

  def removeClusterLink(linkName: String): Unit = synchronized {
    val link = linkByName(linkName)
    // The link leaves the map before its parts shut down, so lookups stop finding it. Metrics are
    // shut down last.
    links.remove(link.data.linkId)
    link.connectionManager.shutdown()
    link.fetcherManager.shutdown()
    link.metrics.shutdown()
    info(s"Removed cluster link '$linkName'")
  }

  /**
   * Only source connection managers get the change; destination ones are skipped.
   */
  def onControllerChange(isActive: Boolean): Unit = links.values.forEach { link =>
    link.connectionManager match {
      case sourceManager: SourceConnectionManager => sourceManager.onControllerChange(isActive)
      case _ =>
    }
  }

  /**
   * The controller listener is shut down before the links. Link names are collected into a list
   * first, then each link is removed by name under the lock.
   */
  def shutdown(): Unit = {
    controllerListener.foreach(_.shutdown())
    links.values.asScala.map(_.data.linkName).toList.foreach(removeClusterLink)
    brokerMetrics.foreach(_.shutdown())
    brokerMetrics = None
  }

  /**
   * Linear scan over all links. Names are unique because addClusterLink rejects a duplicate.
   */
  def resolveLinkId(linkName: String): Option[UUID] =
    links.values.asScala.find(_.data.linkName == linkName).map(_.data.linkId)

  def clientManager(linkId: UUID): Option[ClientManager] = Option(links.get(linkId)).map(_.clientManager)

  def fetcherManager(linkId: UUID): Option[FetcherManager] = Option(links.get(linkId)).map(_.fetcherManager)

  def connectionManager(linkId: UUID): Option[ConnectionManager] = Option(links.get(linkId)).map(_.connectionManager)

  /** A failed client manager wins over a paused config. */
  def linkState(linkName: String): ClusterLinkState =
    resolveLinkId(linkName).flatMap(clientManager) match {
      case Some(_: ClusterLinkFailed.ClientManager) => FailedClusterLink
      case Some(manager) if manager.currentConfig.clusterLinkPaused => PausedClusterLink
      case _ => ActiveClusterLink
    }

  /**
   * An unknown name throws InvalidRequestException, which reconfigure and remove pass on.
   */
  private def linkByName(linkName: String): Link = resolveLinkId(linkName).map(links.get)
    .getOrElse(throw new InvalidRequestException(s"Cluster link '$linkName' not found"))

  /** An admin client on this cluster, built from the broker's settings for its inter-broker endpoint. */
  private def destAdmin(): ConfluentAdmin =
    // Admin.create returns an Admin, which is cast to ConfluentAdmin for calls such as
    // stopMirrorTopic.
    Admin.create(ConfluentConfigs.interBrokerClientConfigs(brokerConfig.originals, serverInfo.interBrokerEndpoint))
      .asInstanceOf[ConfluentAdmin]
}

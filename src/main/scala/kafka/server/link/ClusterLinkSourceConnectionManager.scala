/*
 * Runs the source side of a cluster link whose connections start at the source: this broker opens
 * connections to destination brokers, which then reverse them so the destination sends requests
 * back over them. Requests to initiate reversals arrive through initiateReverseConnections; with
 * forwardToBroker set, entries are grouped by source broker and sent through the local admin
 * client, otherwise this broker opens them through the remote network client. When a channel is
 * reversed, onReverseConnection records it under connectionUpdateLock and hands it to the socket
 * server on the link listener. The active controller also keeps one persistent connection to the
 * remote controller, retried on metadata updates and controller changes.
 */
package kafka.server.link

import java.nio.channels.SocketChannel
import java.time.Duration
import java.util.Optional
import java.util.concurrent._

import kafka.controller.KafkaController
import kafka.network.SocketServer
import kafka.server.link.ClusterLinkFactory.SourceConnectionManager
import java.util
import kafka.server.KafkaConfig
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.admin.internals.AdminMetadataManager
import org.apache.kafka.clients.admin.{ConfluentAdmin, Admin, AdminClientConfig, KafkaAdminClient}
import org.apache.kafka.clients.{ClientInterceptor, ClientUtils, NetworkClient}
import org.apache.kafka.common.Endpoint
import org.apache.kafka.common.config.internals.ConfluentConfigs
import org.apache.kafka.common.errors.{InvalidRequestException, NetworkException, NotControllerException}
import org.apache.kafka.common.message.{InitiateReverseConnectionsRequestData, ReverseConnectionRequestData}
import org.apache.kafka.common.network.{ListenerName, ReverseChannel}
import org.apache.kafka.common.network.{KafkaChannel, ReverseNode}
import org.apache.kafka.common.requests.InitiateReverseConnectionsRequest
import org.apache.kafka.common.requests.RequestContext
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.authorizer.AuthorizerServerInfo

import scala.jdk.CollectionConverters._

/**
 * Construction resolves the listener named by initialConfig against serverInfo.endpoints and
 * throws InvalidRequestException if that listener is absent.
 */
class ClusterLinkSourceConnectionManager(linkData: ClusterLinkData,
                                         initialConfig: ClusterLinkConfig,
                                         localLogicalCluster: String,
                                         clientInterceptor: Option[ClientInterceptor],
                                         metrics: ClusterLinkMetrics,
                                         controller: KafkaController,
                                         socketServer: SocketServer,
                                         brokerConfig: KafkaConfig,
                                         serverInfo: AuthorizerServerInfo,
                                         time: Time)
  extends ClusterLinkConnectionManager(linkData, initialConfig, localLogicalCluster, metrics)
    with SourceConnectionManager with MetadataListener {

  /**
   * Guards compound updates across both maps, so the check-then-put for persistent connections and
   * the bulk clears in the close methods cannot interleave.
   */
  private val connectionUpdateLock = new Object
  /**
   * Keyed by remote broker id and holds at most one channel per remote broker, for channels
   * reversed without a request id; its size is persistentConnectionCount.
   */
  private val persistentConnections = new ConcurrentHashMap[Int, SocketChannel]()
  /**
   * Every reversed channel, persistent or per-request, keyed by socketChannelKey; its size is
   * reverseConnectionCount.
   */
  private val activeReverseConnections = new ConcurrentHashMap[Int, SocketChannel]()

  /**
   * Volatile because reconfigure may replace the endpoint and name while other threads read them
   * in reversalData and onReverseConnection.
   */
  @volatile private var linkListenerEndpoint: Endpoint = _
  @volatile private var linkListenerName: ListenerName = _
  @volatile private var localAdmin: ConfluentAdmin = _
  /**
   * Stays None until createReverseConnectionAdmin runs; until then createReverseConnections fails
   * with IllegalStateException and maybeCreatePersistentConnection does nothing.
   */
  @volatile private var remoteNetworkClient: Option[RemoteNetworkClient] = None

  logIdent = s"[ClusterLinkSourceConnectionManager-${linkData.linkName}-broker-${brokerConfig.brokerId}] "
  updateLinkListener(initialConfig)

  override def startup(): Unit = {
    // Any link or connection mode other than Source with Outbound is rejected before the base
    // startup runs.
    if (currentConfig.linkMode != LinkMode.Source || currentConfig.connectionMode != ConnectionMode.Outbound)
      throw new IllegalStateException("Source connection manager is supported only with source connection origination")
    super.startup()
  }

  override private[link] def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: scala.collection.Set[String]): Unit = {

    /**
     * Sequencing requirements during reconfiguration:
     * - If any configs that require connections to be reset are updated, closeActiveReverseConnections
     *   is invoked at the end of the reconfiguration.
     * - Active reverse connections are closed while holding connectionUpdateLock, so that existing
     *   connections are closed and removed before new reverse connections are registered.
     */
    if (updatedKeys.contains(ClusterLinkConfig.LocalListenerNameProp))
      // Listener resolution can throw InvalidRequestException here, before super.reconfigure
      // applies any of the update.
      updateLinkListener(newConfig)
    super.reconfigure(newConfig, updatedKeys)
    // Connections are reset only after the base reconfiguration has run, so whatever reverse
    // connections come afterwards are set up under the updated settings.
    if (updatedKeys.exists(ClusterLinkConfig.needsConnectionResetOnUpdate))
      closeActiveReverseConnections()
  }

  override def enableClusterLink(networkClient: ClusterLinkNetworkClient,
                                 metadataManager: Option[AdminMetadataManager]): Unit = {
    // Only a concrete NetworkClient can originate reverse connections; other client types are
    // accepted silently unless the connection mode is Outbound.
    networkClient.networkClient match {
      case client: NetworkClient =>
        client.enableSourceClusterLink(linkData.linkId, clientInterceptor.orNull, reversalData, this)
      case _ =>
        if (currentConfig.connectionMode == ConnectionMode.Outbound)
          throw new IllegalStateException("Reverse connections are supported only with NetworkClient")
    }
  }

  /**
   * Returns exactly one future per request entry, in entry order; a failure before dispatch, such
   * as a wrong source cluster id, fails every future with the same exception instead of throwing.
   */
  override def initiateReverseConnections(initiateConnectionRequest: InitiateReverseConnectionsRequest,
                                          requestContext: RequestContext): Seq[CompletableFuture[Void]] = {
    debug(s"Initiate or forward reverse connection request: $initiateConnectionRequest")
    ensureReverseConnectionsEnabled()
    val connData = initiateConnectionRequest.data
    // The futures are created up front so both paths can zip them with entries by position.
    val futures = List.fill(connData.entries.size) {
      new CompletableFuture[Void]
    }

    try {

      if (connData.sourceClusterId != localLogicalCluster) {
        throw new InvalidRequestException(s"Initiate reverse request for cluster ${connData.sourceClusterId} " +
          s"sent to wrong source cluster $localLogicalCluster")
      }
      // Forwarded copies set forwardToBroker to false, so the broker receiving them opens the
      // connections itself instead of forwarding again.
      if (connData.forwardToBroker)
        forwardToSourceBrokers(connData, futures)
      else
        createReverseConnections(connData, requestContext, futures)

    } catch {
      case e: Throwable =>
        error("Failing reverse connection request", e)
        futures.foreach(_.completeExceptionally(e))
    }
    futures
  }

  /**
   * An absent requestId marks a persistent connection, which only the active controller accepts;
   * throwing here rejects the reversed channel.
   */
  override def onReverseConnection(channel: KafkaChannel, reverseNode: ReverseNode): Unit = {
    val requestId = reverseNode.requestId
    val remoteBrokerId = reverseNode.remoteBrokerId
    debug(s"Destination has successfully reversed channel $channel with " +
      s"requestId $requestId remoteBrokerId $remoteBrokerId")
    ensureReverseConnectionsEnabled()

    if (!requestId.isPresent && !controller.isActive) {
      val errorMessage = s"Discarding persistent reverse connection since broker ${brokerConfig.brokerId} is no longer the controller"
      debug(errorMessage)
      throw new NotControllerException(errorMessage)
    }

    val socketChannel = channel.socketChannel
    connectionUpdateLock.synchronized {
      if (!requestId.isPresent) {
        // A connected persistent channel to the same remote broker wins, and the refused channel is
        // not counted; a disconnected one is simply overwritten by the put below.
        if (Option(persistentConnections.get(remoteBrokerId)).exists(_.isConnected)) {
          debug(s"Ignoring persistent connection because a connection already exists for $remoteBrokerId")
          throw new IllegalStateException(s"A persistent connection is available for $remoteBrokerId")
        }
        persistentConnections.put(remoteBrokerId, socketChannel)
        debug(s"Created persistent connection to $remoteBrokerId, channel=$channel")
      }
      activeReverseConnections.put(socketChannelKey(socketChannel), socketChannel)
    }

    metrics.reverseConnectionCreatedSensor.record()
    // Uses the captured socketChannel for the key, so removal matches the put above whichever
    // channel is passed in.
    def closeCallback(channel: KafkaChannel): Unit = {
      debug(s"Reverse channel $channel has been disconnected")
      // After either close method has cleared the maps, both removals here find nothing, so the
      // closed sensor is not recorded twice and no metadata update is requested.
      val removedPersistent = connectionUpdateLock.synchronized {
        if (activeReverseConnections.remove(socketChannelKey(socketChannel)) != null)
          metrics.reverseConnectionClosedSensor.record()
        if (!requestId.isPresent) {
          // Removes only this channel's entry, so a replacement channel for the same broker stays.
          if (persistentConnections.remove(remoteBrokerId, socketChannel)) {
            debug(s"Removed persistent connection for $remoteBrokerId because channel ${channel.id} was closed")
            true
          } else
            false
        } else
          false
      }

      // Requested outside the lock; only losing a persistent connection triggers a refresh, which
      // can lead back to onNewMetadata and a new attempt.
      if (removedPersistent)
        requestMetadataUpdate()
    }

    val reverseChannel = new ReverseChannel(channel, reverseNode, (channel: KafkaChannel) => closeCallback(channel))
    // The socket server takes over the channel on the link listener, so requests arriving on it
    // are served as on that listener.
    socketServer.reverseAndAdd(linkListenerName, reverseChannel)
    info(s"Added reverse connection $channel to source socket server, requestId=$requestId")
  }

  private def forwardToSourceBrokers(requestData: InitiateReverseConnectionsRequestData,
                                     futures: Seq[CompletableFuture[Void]]): Unit = {
    debug(s"Forward initiate reverse connection request from source controller to source brokers: $requestData")
    val admin = localAdmin.asInstanceOf[KafkaAdminClient]
    // Maps initiateRequestId to its future so admin results, which come back keyed by request id,
    // can be routed to the caller's futures.
    val resultFutures = requestData.entries.asScala.zip(futures)
      .map { case (entry, future) => entry.initiateRequestId -> future }.toMap
    // Entries are grouped per source broker, so entries for brokers 1, 1 and 2 yield two admin
    // requests, one carrying two entries.
    requestData.entries.asScala.groupBy(_.sourceBrokerId).foreach { case (brokerId, entries) =>
      // A broker id of -1 or this broker's own id skips the liveness check; any other id not live
      // in the controller context fails its entries with NetworkException without sending.
      if (brokerId != -1 && brokerConfig.brokerId != brokerId
        && !controller.controllerContext.liveBrokerIds.contains(brokerId)) {
        entries.foreach { entry =>
          val e = new NetworkException(s"Source broker with id $brokerId is not available")
          resultFutures(entry.initiateRequestId).completeExceptionally(e)
        }
      } else {
        val brokerRequest = new InitiateReverseConnectionsRequestData()
          .setClusterLinkId(requestData.clusterLinkId)
          .setSourceClusterId(requestData.sourceClusterId)
          .setTargetClusterId(requestData.targetClusterId)
          .setForwardToBroker(false)
          .setEntries(entries.asJava)
        // Each result is relayed to the matching caller future; failures are also counted on
        // sourceReverseConnectionFailedSensor.
        admin.initiateReverseConnections(brokerRequest, brokerId).forEach { (requestId, resultFuture) =>
          resultFuture.whenComplete { (result, exception) =>
            if (exception != null) {
              resultFutures(requestId).completeExceptionally(exception)
              metrics.sourceReverseConnectionFailedSensor.record()
              warn(s"Connection reversal request to local broker failed for requestId=$requestId", exception)
            } else {
              resultFutures(requestId).complete(result)
              debug(s"Completed initiate reversal request for requestId=$requestId")
            }
          }
        }
      }
    }
  }

  /**
   * Each entry is handled independently: an exception for one entry fails only its own future, and
   * a source broker id of -1 is accepted as this broker.
   */
  private def createReverseConnections(requestData: InitiateReverseConnectionsRequestData,
                                       requestContext: RequestContext,
                                       futures: Seq[CompletableFuture[Void]]): Unit = {
    val networkClient = remoteNetworkClient.getOrElse {
      throw new IllegalStateException("Remote client connection manager not available")
    }.networkClient
    debug(s"Create reverse connections from source brokers to destination brokers: $requestData")
    requestData.entries.asScala.zip(futures).foreach { case (entry, future) =>
      try {
        if (entry.sourceBrokerId != brokerConfig.brokerId && entry.sourceBrokerId != -1) {
          future.completeExceptionally(new InvalidRequestException(s"Incorrect source broker id, expected ${brokerConfig.brokerId}, requested ${entry.sourceBrokerId}"))
        } else {
          // The reversible connection carries the requester's listener name and principal from
          // requestContext, along with the target broker and request id.
          val reverseNode = networkClient.reverseConnectionManager.createReversibleConnection(
            entry.initiateRequestId,
            entry.targetBrokerId,
            requestContext.listenerName,
            requestContext.principal,
            time.milliseconds)
          reverseNode.future.whenComplete { (result, ex) =>
            if (ex != null) {
              metrics.sourceReverseConnectionFailedSensor.record()
              // A failed reversal also asks the network client for a cluster link metadata update.
              networkClient.requestClusterLinkMetadataUpdate()
              future.completeExceptionally(ex)
              warn(s"Failed to reverse connection for $reverseNode", ex)
            } else {
              future.complete(result)
              debug(s"Completed connection reversal for $reverseNode")
            }
          }
        }
      } catch {
        case e: Throwable =>
          future.completeExceptionally(e)
          error(s"Failed to reverse connection for request $requestData", e)
      }
    }
  }

  /**
   * Each remote metadata update retries the persistent connection when needed and refreshes the
   * active link count.
   */
  override def onNewMetadata(newCluster: org.apache.kafka.common.Cluster): Unit = {
    debug(s"Process remote metadata: isActiveController=${controller.isActive} remoteController=${newCluster.controller}")
    maybeCreatePersistentConnection()
    updateActiveLinkCount()
  }

  override def onControllerChange(isActive: Boolean): Unit = {
    debug(s"Process local controller change, isActiveController=$isActive")
    // Only the active controller keeps persistent connections, so losing that role closes them,
    // while gaining it makes an attempt to create one.
    if (!isActive)
      closePersistentConnections()

    if (isActive)
      maybeCreatePersistentConnection()
  }

  /**
   * The local admin is closed with a zero timeout, so pending admin calls are not awaited.
   */
  override protected def closeReverseConnectionAdmin(): Unit = {
    remoteNetworkClient.foreach(_.shutdown())
    if (localAdmin != null)
      localAdmin.close(Duration.ZERO)
  }

  override protected def createReverseConnectionAdmin(): Unit = {
    // localAdmin is assigned first because maybeCreatePersistentConnection, also reachable from
    // the metadata listener registered in createRemoteAdmin, forwards through it.
    localAdmin = createLocalAdmin()
    remoteNetworkClient = Some(createRemoteAdmin())

    // Create a persistent connection to the remote if this broker is the active controller.
    maybeCreatePersistentConnection()
  }

  private[link] def createRemoteAdmin(): RemoteNetworkClient = {
    val config = currentConfig

    val clusterLinkMetadata = new ClusterLinkMetadata(
      brokerConfig,
      linkData.linkName,
      linkData.linkId,
      config.linkMode,
      config.metadataRefreshBackoffMs,
      config.metadataMaxAgeMs)
    val bootstrapAddresses = ClientUtils.parseAndValidateAddresses(config.bootstrapServers, config.dnsLookup)
    // Metadata is bootstrapped before the refresh thread starts, and the listener is added before
    // start so updates from its first fetch reach onNewMetadata.
    clusterLinkMetadata.bootstrap(bootstrapAddresses)
    val metadataRefreshThread = new ClusterLinkMetadataThread(config, None, clusterLinkMetadata, metrics.metrics, time)
    metadataRefreshThread.addListener(this)
    metadataRefreshThread.start()

    val networkClient = metadataRefreshThread.clusterLinkClient.networkClient.asInstanceOf[NetworkClient]
    // reversalData embeds this broker's id and the link listener's host and port, so the
    // destination learns where this side listens.
    networkClient.enableSourceClusterLink(linkData.linkId, clientInterceptor.orNull, reversalData, this)
    RemoteNetworkClient(networkClient, metadataRefreshThread)
  }

  private def updateLinkListener(config: ClusterLinkConfig): Unit = {
    // The first endpoint whose name equals the configured local listener name wins.
    linkListenerEndpoint = serverInfo.endpoints.asScala
      .filter(_.listenerName == Optional.of(config.localListenerName))
      .headOption
      .getOrElse(throw new InvalidRequestException(s"Listener ${config.localListenerName} not found"))

    linkListenerName = new ListenerName(linkListenerEndpoint.listenerName
      .orElseThrow(() => new IllegalStateException("Listener name not set")))
  }

  private[link] def createLocalAdmin(): ConfluentAdmin = {
    val config = currentConfig
    debug(s"Creating local admin for reverse connections from source cluster on listener $linkListenerEndpoint")
    val props = new util.HashMap[String, AnyRef]
    // Link overrides go in before interBrokerClientConfigs so they shape the derived settings, and
    // again after the client id so they take precedence over both.
    props.putAll(brokerConfig.originals)
    config.localClientConfigOverrides.forEach((k, v) => props.put(k, v))
    val adminConfigs = ConfluentConfigs.interBrokerClientConfigs(props, linkListenerEndpoint)

    // Metric reporters are not enabled on the local admin client.
    adminConfigs.remove(AdminClientConfig.METRIC_REPORTER_CLASSES_CONFIG)
    adminConfigs.put(AdminClientConfig.CLIENT_ID_CONFIG, s"cluster-link-local-source-conn-admin-${brokerConfig.brokerId}")
    config.localClientConfigOverrides.forEach((k, v) => adminConfigs.put(k, v))
    Admin.create(adminConfigs).asInstanceOf[ConfluentAdmin]
  }

  /**
   * Built fresh on each call so it reflects the current listener endpoint; it throws
   * IllegalStateException while the remote cluster id is unknown.
   */
  private def reversalData: ReverseConnectionRequestData = {
    val endpoint = linkListenerEndpoint
    new ReverseConnectionRequestData()
      .setClusterLinkId(linkId)
      .setTargetClusterId(linkData.clusterId.getOrElse(throw new IllegalStateException("Remote cluster id not known")))
      .setSourceClusterId(localLogicalCluster)
      .setSourceBrokerId(brokerConfig.brokerId)
      .setSourceHost(endpoint.host)
      .setSourcePort(endpoint.port())
  }

  private def maybeCreatePersistentConnection(): Unit = {
    // Only the active controller acts, and only once remoteNetworkClient exists; it targets the
    // controller from the remote cluster's current metadata.
    if (controller.isActive) {
      remoteNetworkClient.foreach { client =>
        val remoteController = client.metadataRefreshThread.clusterLinkMetadata.fetch.controller
        // An unknown remote controller, null or negative id, triggers a metadata request instead
        // of a connection attempt.
        if (remoteController != null && remoteController.id >= 0) {
          if (Option(persistentConnections.get(remoteController.id)).exists(_.isConnected)) {
            debug(s"Not creating persistent connection, remoteController=$remoteController, persistentConnections=$persistentConnections")
          }
          else {
            debug(s"Creating persistent connection to remote controller $remoteController")
            // The single entry uses initiate request id -1 with this broker as source, so
            // forwardToSourceBrokers sends it through localAdmin to this broker, where
            // forwardToBroker false leads to createReverseConnections.
            val requestData = new InitiateReverseConnectionsRequestData()
              .setClusterLinkId(linkId)
              .setForwardToBroker(false)
              .setTimeoutMs(currentConfig.reverseConnectionSetupTimeoutMs)
              .setSourceClusterId(localLogicalCluster)
              .setTargetClusterId(linkData.clusterId.getOrElse(throw new IllegalStateException("Remote cluster id not known")))
              .setEntries(util.Collections.singletonList(new InitiateReverseConnectionsRequestData.EntryData()
                .setInitiateRequestId(-1)
                .setSourceBrokerId(brokerConfig.brokerId)
                .setTargetBrokerId(remoteController.id)))
            val future = new CompletableFuture[Void]()
            forwardToSourceBrokers(requestData, Seq(future))
            future.whenComplete { (result, ex) =>
              if (ex != null) {
                warn(s"Failed to create persistent reverse connection", ex)
                // A failure requests fresh metadata so a later onNewMetadata can try again.
                requestMetadataUpdate()
              }
              else
                debug(s"Successfully created persistent connection to $remoteController")
            }
          }
        } else {
          debug("Remote controller not known, request metadata")
          requestMetadataUpdate()
        }
      }
    }
  }

  /**
   * Does nothing unless the inherited isActive holds; failures are logged rather than thrown
   * because callers run in close and completion callbacks.
   */
  private def requestMetadataUpdate(): Unit = {
    if (isActive) {
      try {
        remoteNetworkClient.foreach(_.metadataRefreshThread.clusterLinkMetadata.requestUpdate())
      } catch {
        case e: Exception => error("Failed to request metadata refresh", e)
      }
    }
  }

  private def closePersistentConnections(): Unit = {
    connectionUpdateLock.synchronized {
      info("Closing persistent connections")
      // Each persistent channel is also removed from activeReverseConnections, so the closed
      // sensor counts it once here and the later close callback finds nothing.
      persistentConnections.values.forEach { socketChannel =>
        closeSocketChannel(socketChannel)
        if (activeReverseConnections.remove(socketChannelKey(socketChannel)) != null)
          metrics.reverseConnectionClosedSensor.record()
      }
      persistentConnections.clear()
    }
  }

  private def closeActiveReverseConnections(): Unit = {
    connectionUpdateLock.synchronized {
      info("Closing active reverse connections")
      // Every channel counts on the closed sensor, and persistentConnections is cleared too
      // because its channels are also among the active ones.
      activeReverseConnections.values.forEach { socketChannel =>
        closeSocketChannel(socketChannel)
        metrics.reverseConnectionClosedSensor.record()
      }
      activeReverseConnections.clear()
      persistentConnections.clear()
    }
  }

  /**
   * Keys by identity hash rather than equality; put and remove both go through this method, so the
   * keys match.
   */
  private def socketChannelKey(socketChannel: SocketChannel): Int = System.identityHashCode(socketChannel)

  /**
   * Close failures are logged and not rethrown, so bulk close loops continue past a failed
   * channel.
   */
  protected def closeSocketChannel(socketChannel: SocketChannel): Unit = {
    try {
      socketChannel.close()
    } catch {
      case e: Exception =>
        warn(s"Failed to close socket channel $socketChannel", e)
    }
  }

  override def persistentConnectionCount: Int = persistentConnections.size

  override def reverseConnectionCount: Int = activeReverseConnections.size
}

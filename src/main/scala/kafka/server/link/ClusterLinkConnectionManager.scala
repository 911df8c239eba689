/*
 * Tracks whether one cluster link is active and whether its reverse-connection admin clients
 * should exist, closing and recreating them on startup and reconfiguration and closing them on
 * pause or shutdown. Subclasses supply the actual creation and closing of those clients, while
 * this class decides when each happens. Every state change runs under stateChangeLock, so the
 * config, isActive and sourceConnectionEnabled move together. The volatile fields let unlocked
 * readers such as ensureReverseConnectionsEnabled see the latest values. After each change the
 * active-link metric records 1 or 0.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkFactory.ConnectionManager
import kafka.utils.Logging
import kafka.zk.ClusterLinkData
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.{ClusterLinkPausedException, InvalidRequestException}

import scala.collection.Set

/**
  * This class handles connection related state for a ClusterLink.
  * State change methods involving administrative clients are performed while
  * holding stateChangeLock.
  */
abstract class ClusterLinkConnectionManager(val linkData: ClusterLinkData,
                                            initialConfig: ClusterLinkConfig,
                                            val localLogicalCluster: String,
                                            metrics: ClusterLinkMetrics)
    extends ConnectionManager with Logging {

  /**
   * Builds a Kafka Uuid from the same two 64-bit halves as the link's java UUID, so both identify
   * the same link.
   */
  protected val linkId = new Uuid(linkData.linkId.getMostSignificantBits, linkData.linkId.getLeastSignificantBits)

  protected val stateChangeLock = new Object
  @volatile private var clusterLinkConfig = initialConfig
  @volatile protected var sourceConnectionEnabled = false
  @volatile protected var isActive = true

  override def startup(): Unit = {
    stateChangeLock.synchronized {
      info("Cluster link connection manager has started up.")
      updateActiveLinkCount()
      resetReverseConnectionAdmin()
    }
  }

  override private[link] def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: Set[String]): Unit = {
    stateChangeLock.synchronized {
      debug(s"Reconfiguring link connection manager with new configs updated=$updatedKeys newConfig=${newConfig.values}")
      this.clusterLinkConfig = newConfig
      // shutdown takes stateChangeLock again, which works because synchronized is reentrant;
      // checking isActive only keeps the log line to the active-to-paused transition.
      if (newConfig.clusterLinkPaused) {
        if (isActive)
          info("Shutting down cluster link connection manager because link has been paused")
        shutdown()
      } else {
        // Unpausing reactivates the link even if shutdown ran earlier, then rebuilds clients under
        // the new config.
        isActive = true
        resetReverseConnectionAdmin()
      }
      updateActiveLinkCount()
      debug("Completed reconfiguration of cluster link")
    }
  }

  override def shutdown(): Unit = {
    stateChangeLock.synchronized {
      isActive = false
      closeReverseConnectionAdmin()
      updateActiveLinkCount()
      info(s"Shutdown of ClusterLinkConnectionManager with cluster link data $linkData")
    }
  }

  override def currentConfig: ClusterLinkConfig = clusterLinkConfig

  /**
   * The local cluster always comes first, followed by the remote cluster id only when linkData has
   * one, giving one or two entries.
   */
  def linkClusters: scala.collection.Seq[String] = Seq(localLogicalCluster) ++ linkData.clusterId.toSeq

  /**
   * Runs without the lock on volatile reads; pause is checked first, so a paused link that also
   * lacks source connections reports ClusterLinkPausedException.
   */
  protected def ensureReverseConnectionsEnabled(): Unit = {
    if (!isActive || clusterLinkConfig.clusterLinkPaused)
      throw new ClusterLinkPausedException(s"Cluster link ${linkData.linkName} is not active, paused=${clusterLinkConfig.clusterLinkPaused}")
    else if (!sourceConnectionEnabled)
      throw new InvalidRequestException(s"Source connection origination for cluster link ${linkData.linkName} not enabled")
  }

  protected def resetReverseConnectionAdmin(): Unit = {
    stateChangeLock.synchronized {
      val config = currentConfig
      // Only two mode pairs enable reverse connections, Destination with Inbound and Source with
      // Outbound; Destination with Outbound, for example, yields false.
      sourceConnectionEnabled = isActive && !config.clusterLinkPaused && (
        (config.linkMode == LinkMode.Destination && config.connectionMode == ConnectionMode.Inbound) ||
          (config.linkMode == LinkMode.Source && config.connectionMode == ConnectionMode.Outbound))

      debug(s"Recreating reverse connection clients sourceConnectionEnabled=$sourceConnectionEnabled")
      // Closing before any creation means old clients never outlive a reset, and a disabled link
      // ends with none open.
      closeReverseConnectionAdmin()
      if (sourceConnectionEnabled)
        createReverseConnectionAdmin()
    }
  }
  protected def createReverseConnectionAdmin(): Unit

  protected def closeReverseConnectionAdmin(): Unit

  protected def updateActiveLinkCount(): Unit = {
    val count = if (isActive) 1 else 0
    metrics.activeLinkCountSensor.record(count)
  }
}

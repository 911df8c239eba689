/*
 * The remote cluster's metadata as one cluster link sees it, and the thread that keeps it fresh.
 */
package kafka.server.link

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import kafka.server.KafkaConfig
import kafka.utils.Logging
import org.apache.kafka.clients.{ClientInterceptor, Metadata, NetworkClient}
import org.apache.kafka.common.internals.ClusterResourceListeners
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.{LogContext, Time}

class ClusterLinkMetadata(brokerConfig: KafkaConfig,
                          val linkName: String,
                          linkId: UUID,
                          linkMode: LinkMode,
                          refreshBackoffMs: Long,
                          maxAgeMs: Long)
  extends Metadata(refreshBackoffMs, maxAgeMs,
    new LogContext(s"[ClusterLinkMetadata-$linkName-${linkMode.lowerCaseName}-broker-${brokerConfig.brokerId}] "),
    new ClusterResourceListeners)

/**
 * Polls a network client over the link's metadata until shutdown, and hands the cluster to every
 * listener each time the metadata is updated.
 */
class ClusterLinkMetadataThread(config: ClusterLinkConfig,
                                clientInterceptor: Option[ClientInterceptor],
                                metadata: ClusterLinkMetadata,
                                metrics: Metrics,
                                time: Time)
  extends Thread(s"cluster-link-metadata-${metadata.linkName}") with Logging {

  setDaemon(true)
  private val networkClient = new NetworkClient(metadata, time)
  val clusterLinkClient = new ClusterLinkNetworkClient(networkClient)
  private val listeners = new CopyOnWriteArrayList[MetadataListener]
  @volatile private var running = true

  def clusterLinkMetadata: ClusterLinkMetadata = metadata

  def addListener(listener: MetadataListener): Unit = listeners.add(listener)

  override def run(): Unit = {
    var version = metadata.updateVersion
    while (running) {
      try {
        networkClient.poll(config.metadataRefreshBackoffMs, time.milliseconds)
        if (metadata.updateVersion != version) {
          version = metadata.updateVersion
          val cluster = metadata.fetch
          listeners.forEach(_.onNewMetadata(cluster))
        }
      } catch {
        case e: Exception => if (running) error("Cluster link metadata refresh failed", e)
      }
    }
  }

  def shutdown(): Unit = {
    running = false
    interrupt()
    if (Thread.currentThread ne this)
      join()
    metadata.close()
  }
}

/** The network client that reaches the remote cluster, with the thread that polls it. */
case class RemoteNetworkClient(networkClient: NetworkClient, metadataRefreshThread: ClusterLinkMetadataThread) {
  def shutdown(): Unit = metadataRefreshThread.shutdown()
}

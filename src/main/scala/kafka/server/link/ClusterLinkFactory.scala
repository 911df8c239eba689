/*
 * The parts a cluster link is made of, as the link manager and the broker see them.
 */
package kafka.server.link

import java.util.concurrent.CompletableFuture

import org.apache.kafka.clients.ReverseConnectionListener
import org.apache.kafka.clients.admin.internals.AdminMetadataManager
import org.apache.kafka.common.Cluster
import org.apache.kafka.common.requests.{InitiateReverseConnectionsRequest, RequestContext}

object ClusterLinkFactory {
  trait ClientManager {
    def currentConfig: ClusterLinkConfig
    def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: scala.collection.Set[String]): Unit
  }

  trait FetcherManager {
    def shutdown(): Unit
  }

  trait ConnectionManager {
    def startup(): Unit
    private[link] def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: scala.collection.Set[String]): Unit
    def shutdown(): Unit
    def currentConfig: ClusterLinkConfig
  }

  /** The connection manager of a source link, which the network client hands reversed channels to. */
  trait SourceConnectionManager extends ConnectionManager with ReverseConnectionListener {
    def enableClusterLink(networkClient: ClusterLinkNetworkClient, metadataManager: Option[AdminMetadataManager]): Unit
    def initiateReverseConnections(request: InitiateReverseConnectionsRequest,
                                   requestContext: RequestContext): Seq[CompletableFuture[Void]]
    def onControllerChange(isActive: Boolean): Unit
    def persistentConnectionCount: Int
    def reverseConnectionCount: Int
  }

  trait ControllerLinkedTopicListener {
    def onStateInit(topic: String, state: ClusterLinkTopicState): Unit
    def onStateChange(topic: String, oldState: Option[ClusterLinkTopicState], newState: Option[ClusterLinkTopicState]): Unit
  }
}

trait MetadataListener {
  def onNewMetadata(cluster: Cluster): Unit
}

/** A network client that a link's clients run over. */
class ClusterLinkNetworkClient(val networkClient: AnyRef)

/*
 * The client side of one cluster link: its current config and the factory of admin clients on this
 * cluster that link tasks use. A link whose clients cannot be built gets a ClusterLinkFailed one.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkFactory.ClientManager
import kafka.utils.Logging
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.ClientUtils
import org.apache.kafka.clients.admin.ConfluentAdmin

class ClusterLinkClientManager(val linkData: ClusterLinkData,
                               initialConfig: ClusterLinkConfig,
                               val destAdminFactory: () => ConfluentAdmin) extends ClientManager with Logging {
  @volatile private var config = initialConfig

  // The link's clients reach the remote cluster through these addresses; unresolvable ones fail the link.
  ClientUtils.parseAndValidateAddresses(initialConfig.bootstrapServers, initialConfig.dnsLookup)

  override def currentConfig: ClusterLinkConfig = config

  override def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: scala.collection.Set[String]): Unit = {
    debug(s"Reconfiguring client manager of ${linkData.linkName}, updated=$updatedKeys")
    config = newConfig
  }
}

object ClusterLinkFailed {
  /** The client manager of a link that failed to start; it keeps the config. */
  class ClientManager(initialConfig: ClusterLinkConfig)
      extends ClusterLinkFactory.ClientManager {
    @volatile private var config = initialConfig

    override def currentConfig: ClusterLinkConfig = config

    override def reconfigure(newConfig: ClusterLinkConfig, updatedKeys: scala.collection.Set[String]): Unit =
      config = newConfig
  }
}

/** Finishes the stop of a mirror topic: asks this cluster's controller to move it to STOPPED. */
class ClusterLinkStopTopicMirror(topic: String,
                                 clientManager: ClusterLinkClientManager,
                                 destAdminFactory: () => ConfluentAdmin) extends Logging {
  def startup(): Unit = {
    val admin = destAdminFactory()
    admin.stopMirrorTopic(topic).whenComplete { (_, e) =>
      admin.close(java.time.Duration.ZERO)
      if (e != null)
        error(s"Failed to stop mirror topic '$topic' of cluster link '${clientManager.linkData.linkName}'", e)
      else
        info(s"Stopped mirror topic '$topic' of cluster link '${clientManager.linkData.linkName}'")
    }
  }
}

/*
 * Stand-in for the destination side of reverse connections: no source cluster can connect here,
 * so it creates no reverse-connection clients and holds no reverse connections; its counts read
 * what it holds.
 */
package kafka.server.link

import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap

import kafka.zk.ClusterLinkData

class ClusterLinkDestConnectionManager(linkData: ClusterLinkData, initialConfig: ClusterLinkConfig,
                                       localLogicalCluster: String, metrics: ClusterLinkMetrics)
  extends ClusterLinkConnectionManager(linkData, initialConfig, localLogicalCluster, metrics) {

  private val persistentConnections = new ConcurrentHashMap[Int, SocketChannel]()
  private val reverseConnections = new ConcurrentHashMap[Int, SocketChannel]()

  override protected def createReverseConnectionAdmin(): Unit =
    debug(s"Reverse connections of ${linkData.linkName} enabled, none can arrive here")

  override protected def closeReverseConnectionAdmin(): Unit = reverseConnections.clear()

  def persistentConnectionCount: Int = persistentConnections.size

  def reverseConnectionCount: Int = reverseConnections.size
}

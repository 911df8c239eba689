/*
 * Stand-in for a remote cluster: one real listening socket on 127.0.0.1 per broker, which accepts
 * and keeps the connections made to it. It is registered in-process under each broker's address,
 * where the NetworkClient stand-in finds its broker ids, ports, controller and cluster id.
 */
package org.apache.kafka.clients

import java.net.InetSocketAddress
import java.nio.channels.{ServerSocketChannel, SocketChannel}
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}

import org.apache.kafka.common.Node

import scala.jdk.CollectionConverters._

class RemoteCluster(val clusterId: String, brokerIds: Seq[Int], val controllerId: Int) extends AutoCloseable {
  private val servers = brokerIds.map(id => id -> ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))).toMap
  private val accepted = brokerIds.map(id => id -> new CopyOnWriteArrayList[SocketChannel]).toMap
  val nodes: Seq[Node] = brokerIds.map(id => new Node(id, "127.0.0.1", servers(id).socket.getLocalPort))

  servers.foreach { case (id, server) =>
    val acceptor = new Thread(() => {
      try while (true) accepted(id).add(server.accept())
      catch { case _: java.io.IOException => }
    }, s"remote-broker-$id")
    acceptor.setDaemon(true)
    acceptor.start()
  }
  nodes.foreach(n => RemoteCluster.clusters.put(address(n), this))

  def bootstrapServers: String = nodes.map(address).mkString(",")

  /** The connections that broker brokerId has accepted and that are still open. */
  def connections(brokerId: Int): Seq[SocketChannel] = accepted(brokerId).asScala.filter(_.isOpen).toSeq

  override def close(): Unit = {
    nodes.foreach(n => RemoteCluster.clusters.remove(address(n)))
    servers.values.foreach(_.close())
    accepted.values.foreach(_.forEach(_.close()))
  }

  private def address(node: Node): String = s"${node.host}:${node.port}"
}

object RemoteCluster {
  private val clusters = new ConcurrentHashMap[String, RemoteCluster]()

  def at(address: String): Option[RemoteCluster] = Option(clusters.get(address))
}

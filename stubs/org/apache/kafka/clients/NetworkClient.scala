/*
 * Client-library stand-ins (NetworkClient replaces the jar's class). The network client keeps a
 * cluster link's metadata fresh from the remote cluster stand-in registered under one of the known
 * addresses, and once a source link is enabled on it, opens real sockets to remote brokers and
 * hands them to the link's listener as reversed channels.
 */
package org.apache.kafka.clients

import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.{Optional, UUID}
import java.util.concurrent.CompletableFuture

import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.message.ReverseConnectionRequestData
import org.apache.kafka.common.network.{KafkaChannel, ListenerName, ReverseNode}
import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests.MetadataResponse
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.common.utils.Time

import scala.jdk.CollectionConverters._

/** Handed through to the link's clients untouched. */
trait ClientInterceptor

/** Receives the channels that the destination has reversed. */
trait ReverseConnectionListener {
  def onReverseConnection(channel: KafkaChannel, reverseNode: ReverseNode): Unit
}

class NetworkClient(metadata: Metadata, time: Time) {
  private case class SourceLink(linkId: UUID, reversalData: ReverseConnectionRequestData, listener: ReverseConnectionListener)
  @volatile private var sourceLink: Option[SourceLink] = None

  /** Refreshes the metadata when due or requested, then waits up to timeoutMs or until the next refresh. */
  def poll(timeoutMs: Long, now: Long): Unit = {
    if (metadata.timeToNextUpdate(now) == 0) {
      metadata.fetch.nodes.asScala.flatMap(n => RemoteCluster.at(s"${n.host}:${n.port}")).headOption match {
        case Some(remote) =>
          metadata.updateWithCurrentRequestVersion(MetadataResponse.prepareResponse(ApiKeys.METADATA.latestVersion, 0,
            remote.nodes.asJava, remote.clusterId, remote.controllerId, java.util.Collections.emptyList(), 0), false, now)
        case None => metadata.failedUpdate(now)
      }
    }
    Thread.sleep(math.max(1L, math.min(timeoutMs, metadata.timeToNextUpdate(time.milliseconds))))
  }

  def enableSourceClusterLink(linkId: UUID, interceptor: ClientInterceptor, reversalData: ReverseConnectionRequestData,
                              listener: ReverseConnectionListener): Unit =
    sourceLink = Some(SourceLink(linkId, reversalData, listener))

  def requestClusterLinkMetadataUpdate(): Unit = metadata.requestUpdate()

  object reverseConnectionManager {
    /**
     * Connects to the target broker from the metadata and hands the channel to the link's listener;
     * the node's future fails when the link is not enabled, the broker is unknown, the connect
     * fails or the listener throws.
     */
    def createReversibleConnection(requestId: Int, targetBrokerId: Int, listenerName: ListenerName,
                                   principal: KafkaPrincipal, nowMs: Long): ReverseNode = {
      val node = new ReverseNode(if (requestId == -1) Optional.empty() else Optional.of(requestId), targetBrokerId,
        new CompletableFuture[Void])
      try {
        val link = sourceLink.getOrElse(throw new IllegalStateException("Source cluster link is not enabled"))
        val target = Option(metadata.fetch.nodeById(targetBrokerId))
          .getOrElse(throw new InvalidRequestException(s"Broker $targetBrokerId is not known in the remote cluster"))
        val socketChannel = SocketChannel.open(new InetSocketAddress(target.host, target.port))
        val channel = new KafkaChannel(s"${link.linkId}-${link.reversalData.sourceBrokerId}-$targetBrokerId-$requestId", socketChannel)
        try link.listener.onReverseConnection(channel, node) catch {
          case e: Throwable =>
            socketChannel.close()
            throw e
        }
        node.future.complete(null)
      } catch {
        case e: Throwable => node.future.completeExceptionally(e)
      }
      node
    }
  }
}

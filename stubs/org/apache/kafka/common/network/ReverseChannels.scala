/*
 * Client-library stand-ins (KafkaChannel replaces the jar's class): a channel over a real socket,
 * the node a reverse connection is made to, and a reversed channel that runs its close callback once.
 */
package org.apache.kafka.common.network

import java.nio.channels.SocketChannel
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class KafkaChannel(val id: String, val socketChannel: SocketChannel) {
  override def toString: String = s"KafkaChannel(id=$id)"
}

/** requestId is empty for a persistent connection (initiate request id -1). */
class ReverseNode(val requestId: Optional[Integer], val remoteBrokerId: Int, val future: CompletableFuture[Void]) {
  override def toString: String = s"ReverseNode(requestId=$requestId, remoteBrokerId=$remoteBrokerId)"
}

class ReverseChannel(val channel: KafkaChannel, val reverseNode: ReverseNode, closeCallback: KafkaChannel => Unit) {
  private val closed = new AtomicBoolean(false)

  def close(): Unit = if (closed.compareAndSet(false, true)) {
    try channel.socketChannel.close()
    finally closeCallback(channel)
  }
}

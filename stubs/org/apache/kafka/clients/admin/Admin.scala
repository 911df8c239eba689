/*
 * Client-library stand-ins (Admin, ConfluentAdmin and KafkaAdminClient replace the jar's). The admin
 * client goes in-process to the broker stand-in registered under its bootstrap address.
 */
package org.apache.kafka.clients.admin

import java.time.Duration
import java.util
import java.util.concurrent.CompletableFuture

import kafka.server.KafkaServer
import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.common.errors.NetworkException
import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData

import scala.jdk.CollectionConverters._

trait Admin extends AutoCloseable {
  def close(timeout: Duration): Unit
  override def close(): Unit = close(Duration.ofMillis(Long.MaxValue))
}

object Admin {
  def create(props: util.Map[String, AnyRef]): Admin = new KafkaAdminClient(props)
}

trait ConfluentAdmin extends Admin {
  /** Asks the controller to finish stopping a mirror topic, PENDING_STOPPED to STOPPED. */
  def stopMirrorTopic(topic: String): CompletableFuture[Void]
}

class KafkaAdminClient(props: util.Map[String, AnyRef]) extends ConfluentAdmin {
  private val address = props.get(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG).toString.split(",").head.trim
  @volatile private var closed = false

  private def broker: KafkaServer = {
    if (closed) throw new IllegalStateException("Admin client is closed")
    KafkaServer.at(address).getOrElse(throw new NetworkException(s"No broker at $address"))
  }

  /** The futures of the entries, by initiate request id. */
  def initiateReverseConnections(data: InitiateReverseConnectionsRequestData,
                                 brokerId: Int): util.Map[Integer, CompletableFuture[Void]] = {
    val futures = try broker.initiateReverseConnections(data, brokerId, address) catch {
      case e: Exception => data.entries.asScala.map(_ => CompletableFuture.failedFuture[Void](e)).toSeq
    }
    data.entries.asScala.zip(futures).map { case (entry, future) => Int.box(entry.initiateRequestId) -> future }.toMap.asJava
  }

  override def stopMirrorTopic(topic: String): CompletableFuture[Void] =
    try { broker.controller.stopMirror(topic); CompletableFuture.completedFuture(null) }
    catch { case e: Exception => CompletableFuture.failedFuture(e) }

  override def close(timeout: Duration): Unit = closed = true
}

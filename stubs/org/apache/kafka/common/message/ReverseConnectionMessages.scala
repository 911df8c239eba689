/*
 * Client-library stand-ins: the data of the initiate-reverse-connections request and of the
 * reversal that a source broker asks the destination for, with chained setters.
 */
package org.apache.kafka.common.message

import java.util
import org.apache.kafka.common.Uuid

/**
 * Unlike Kafka's generated message classes, this stub defines no equals or hashCode, so two
 * instances with the same fields are not equal.
 */
class InitiateReverseConnectionsRequestData {
  var clusterLinkId: Uuid = Uuid.ZERO_UUID
  var sourceClusterId: String = ""
  var targetClusterId: String = ""
  var forwardToBroker: Boolean = false
  var timeoutMs: Int = 0
  var entries: util.List[InitiateReverseConnectionsRequestData.EntryData] = util.Collections.emptyList()

  def setClusterLinkId(v: Uuid): this.type = { clusterLinkId = v; this }
  def setSourceClusterId(v: String): this.type = { sourceClusterId = v; this }
  def setTargetClusterId(v: String): this.type = { targetClusterId = v; this }
  def setForwardToBroker(v: Boolean): this.type = { forwardToBroker = v; this }
  def setTimeoutMs(v: Int): this.type = { timeoutMs = v; this }
  def setEntries(v: util.List[InitiateReverseConnectionsRequestData.EntryData]): this.type = { entries = v; this }

  /**
   * Leaves out timeoutMs, whereas generated message classes print every field.
   */
  override def toString: String = s"InitiateReverseConnectionsRequestData(clusterLinkId=$clusterLinkId, " +
    s"sourceClusterId=$sourceClusterId, targetClusterId=$targetClusterId, forwardToBroker=$forwardToBroker, entries=$entries)"
}

object InitiateReverseConnectionsRequestData {
  class EntryData {
    var initiateRequestId: Int = 0
    var sourceBrokerId: Int = -1
    var targetBrokerId: Int = -1

    def setInitiateRequestId(v: Int): this.type = { initiateRequestId = v; this }
    def setSourceBrokerId(v: Int): this.type = { sourceBrokerId = v; this }
    def setTargetBrokerId(v: Int): this.type = { targetBrokerId = v; this }

    override def toString: String = s"EntryData(initiateRequestId=$initiateRequestId, " +
      s"sourceBrokerId=$sourceBrokerId, targetBrokerId=$targetBrokerId)"
  }
}

class ReverseConnectionRequestData {
  var clusterLinkId: Uuid = Uuid.ZERO_UUID
  var targetClusterId: String = ""
  var sourceClusterId: String = ""
  var sourceBrokerId: Int = -1
  var sourceHost: String = ""
  var sourcePort: Int = -1

  def setClusterLinkId(v: Uuid): this.type = { clusterLinkId = v; this }
  def setTargetClusterId(v: String): this.type = { targetClusterId = v; this }
  def setSourceClusterId(v: String): this.type = { sourceClusterId = v; this }
  def setSourceBrokerId(v: Int): this.type = { sourceBrokerId = v; this }
  def setSourceHost(v: String): this.type = { sourceHost = v; this }
  def setSourcePort(v: Int): this.type = { sourcePort = v; this }
}

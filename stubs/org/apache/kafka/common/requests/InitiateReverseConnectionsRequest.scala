/* Client-library stand-in: the request that asks source brokers to initiate reverse connections. */
package org.apache.kafka.common.requests

import org.apache.kafka.common.message.InitiateReverseConnectionsRequestData

class InitiateReverseConnectionsRequest(val data: InitiateReverseConnectionsRequestData) {
  override def toString: String = s"InitiateReverseConnectionsRequest($data)"
}

/* Client-library stand-in: client settings derived from a broker's settings for one of its endpoints. */
package org.apache.kafka.common.config.internals

import java.util
import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.common.Endpoint

object ConfluentConfigs {
  /** A copy of props that connects to the endpoint with its security protocol. */
  def interBrokerClientConfigs(props: util.Map[String, AnyRef], endpoint: Endpoint): util.Map[String, AnyRef] = {
    val configs = new util.HashMap[String, AnyRef](props)
    configs.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, s"${endpoint.host}:${endpoint.port}")
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, endpoint.securityProtocol.name)
    configs
  }
}

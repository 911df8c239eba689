/*
 * Stand-in for the broker's configuration: the broker id and the settings it was built from.
 */
package kafka.server

import java.util

class KafkaConfig(val originals: util.Map[String, AnyRef]) {
  val brokerId: Int = originals.get("broker.id").toString.toInt
}

/*
 * Stand-in for the broker's replica manager and log manager: it holds the logs and partitions
 * that its host hands it, and answers the look-ups that kafka.durability.Utils makes.
 */
package kafka.server

import kafka.cluster.Partition
import kafka.log.AbstractLog
import org.apache.kafka.common.TopicPartition

sealed trait HostedPartition

object HostedPartition {
  case object None extends HostedPartition
  final case class Online(partition: Partition) extends HostedPartition
}

class LogManager(logs: Map[TopicPartition, AbstractLog]) {
  def getLog(topicPartition: TopicPartition): Option[AbstractLog] = logs.get(topicPartition)
}

class ReplicaManager(val config: KafkaConfig, partitions: Seq[Partition]) {
  val logManager = new LogManager(partitions.flatMap(p => p.localLog.map(p.topicPartition -> _)).toMap)

  def getPartition(topicPartition: TopicPartition): HostedPartition =
    partitions.find(_.topicPartition == topicPartition).map(HostedPartition.Online).getOrElse(HostedPartition.None)
}

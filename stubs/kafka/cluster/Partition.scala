/*
 * Stand-in for a partition hosted by the broker: its local log, whether this broker leads it,
 * and its in-sync replicas.
 */
package kafka.cluster

import kafka.log.AbstractLog
import org.apache.kafka.common.TopicPartition

class Partition(val topicPartition: TopicPartition, val localLog: Option[AbstractLog],
                val isLeader: Boolean, val inSyncReplicaIds: Set[Int]) {
  def leaderLogIfLocal: Option[AbstractLog] = if (isLeader) localLog else None
}

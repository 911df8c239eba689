/*
 * Stand-in for a link's mirror fetcher: nothing is fetched here. It keeps the link's mirror
 * partitions and which of them failed, for the host to add and fail.
 */
package kafka.server.link

import java.util.concurrent.ConcurrentHashMap

import kafka.server.link.ClusterLinkFactory.FetcherManager
import org.apache.kafka.common.TopicPartition

class ClusterLinkFetcherManager extends FetcherManager {
  /** Each mirror partition, and whether it failed. */
  private val partitions = new ConcurrentHashMap[TopicPartition, java.lang.Boolean]()

  def addPartitions(tps: Set[TopicPartition]): Unit = tps.foreach(partitions.put(_, false))
  def markPartitionFailed(tp: TopicPartition): Unit = partitions.replace(tp, true)

  def mirrorPartitionCount: Int = partitions.size
  def failedMirrorPartitionCount: Int = partitions.values.stream.filter(_.booleanValue).count.toInt

  override def shutdown(): Unit = partitions.clear()
}

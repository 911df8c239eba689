/*
 * Stand-in for the broker's log layer: a log's offsets, size and config, its leader epoch cache,
 * and the tier partition state over the tiered segments it is given.
 */
package kafka.log

import java.util.Optional
import org.apache.kafka.common.TopicPartition
import scala.jdk.CollectionConverters._

case class LogConfig(tierEnable: Boolean, compact: Boolean, retentionSize: Long, retentionMs: Long)

case class TierSegment(baseOffset: Long, endOffset: Long, maxTimestamp: Long, size: Int)

class TierPartitionState(segments: Seq[TierSegment]) {
  def previousMetadataBeforeOffset(offset: Long): Optional[TierSegment] =
    segments.filter(_.baseOffset < offset).maxByOption(_.baseOffset).map(Optional.of[TierSegment]).getOrElse(Optional.empty())

  def segmentInMemoryMetadataRange(start: Long, end: Long): java.util.Collection[TierSegment] =
    segments.filter(s => s.baseOffset <= end && s.endOffset >= start).asJava
}

/** Epochs with their start offsets. */
class LeaderEpochCache(epochStartOffsets: Seq[(Int, Long)]) {
  def latestEpoch: Option[Int] = epochStartOffsets.map(_._1).maxOption

  def offsetForEpoch(epoch: Int): Long =
    epochStartOffsets.filter(_._1 <= epoch).maxByOption(_._1).map(_._2).getOrElse(-1L)
}

class AbstractLog(val topicPartition: TopicPartition, val config: LogConfig,
                  val logStartOffset: Long, val logEndOffset: Long, val highWatermark: Long, val size: Long,
                  val leaderEpochCache: Option[LeaderEpochCache], tierSegments: Seq[TierSegment] = Seq.empty) {
  val tierPartitionState = new TierPartitionState(tierSegments)

  def latestEpoch: Option[Int] = leaderEpochCache.flatMap(_.latestEpoch)
}

/*
 * Reads per-partition facts from the replica manager's local log and, for tiered logs, from its
 * tier partition state, returning None whenever the log is missing or a needed value cannot be
 * found. Every method looks its values up again on each call and keeps no state of its own. The
 * size estimate is the only composite: it joins local log size with tiered segment metadata
 * through the previous-segment and range helpers.
 */
package kafka.durability

import kafka.log.AbstractLog
import kafka.server.{HostedPartition, ReplicaManager}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.internals.Topic

object Utils {
  /**
   * The result is high watermark, log start offset, latest epoch (-1 when the log has none) and
   * ISR, returned only when the log exists and this broker leads the partition.
   */
  def getLiveOffset(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[(Long, Long, Int, Set[Int])] = {
    val log = replicaManager.logManager.getLog(topicPartition)
    log match {
      case Some(log) =>
        getIsrIfLeaderPartition(replicaManager, topicPartition) match {
          case Some(isr) =>
            Some((log.highWatermark, log.logStartOffset, log.latestEpoch.getOrElse(-1), isr))
          case _ =>
            None
        }
      case _ =>
        None
    }

  }

  def getIsrIfLeaderPartition(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[Set[Int]] = {
    replicaManager.getPartition(topicPartition) match {
      // Leadership means the online partition has a local leader log; offline or unknown
      // partitions fall through to None.
      case HostedPartition.Online(partition) if partition.leaderLogIfLocal.isDefined => Option(partition.inSyncReplicaIds)
      case _ => None // not leader
    }
  }

  def getLogEndOffset(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[Long] = {
    replicaManager.logManager.getLog(topicPartition).map(_.logEndOffset)
  }

  def getLatestEpoch(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[Int] = {
    val log = replicaManager.logManager.getLog(topicPartition)
    log match {
      case Some(log) =>
        log.latestEpoch
      case _ =>
        None
    }
  }

  def isTieredLog(log: AbstractLog): Boolean = {
    // A compacted or internal topic counts as untiered even with tiering enabled, so the tier
    // helpers below return None for it.
    if (log.config.tierEnable && !log.config.compact && !Topic.isInternal(log.topicPartition.topic()))
      true
    else
      false
  }

  def getPreviousTierSegmentInfo(replicaManager: ReplicaManager, topicPartition: TopicPartition, offset: Long): Option[MaxTimestampWithSize] = {
    val log = replicaManager.logManager.getLog(topicPartition)
    log match {
      case Some(log) if isTieredLog(log) =>
        val ret = log.tierPartitionState.previousMetadataBeforeOffset(offset)
        if (ret.isPresent) {
          Some(MaxTimestampWithSize(ret.get().maxTimestamp, ret.get().size.toLong))
        } else {
          None
        }
      case _ =>
        None
    }
  }

  def getTierSegmentInfoForRange(replicaManager: ReplicaManager, topicPartition: TopicPartition, start: Long, end: Long): Option[MaxTimestampWithSize] = {
    import scala.jdk.CollectionConverters._
    val log = replicaManager.logManager.getLog(topicPartition)
    log match {
      case Some(log) if isTieredLog(log) =>
        // start and end are passed through as given; the callers pass an end one below the next
        // offset.
        val states = log.tierPartitionState.segmentInMemoryMetadataRange(start, end).asScala
        if (states.isEmpty) {
          None
        } else {
          // Sizes are widened to Long before summing; segments with timestamps 5 and 9 and sizes
          // 100 and 200 give (9, 300).
          Some(MaxTimestampWithSize(states.map(m => m.maxTimestamp).max, states.map(m => m.size.toLong).sum))
        }
      case _ =>
        None
    }
  }

  def getEstimatedLogRangeSize(replicaManager: ReplicaManager, topicPartition: TopicPartition, startOffset: Long): Option[Long] = {
    val log = replicaManager.logManager.getLog(topicPartition)
    // Without a previous tiered segment the whole estimate is None, which includes every untiered
    // log.
    val previousTierSegmentInfo = getPreviousTierSegmentInfo(replicaManager, topicPartition, startOffset)
    log match {
      case Some(log) =>
        previousTierSegmentInfo match {
          case Some(prev) =>
            // The estimate is local size plus the previous tiered segment, corrected for the span
            // between startOffset and the local start.
            if (log.logStartOffset == startOffset) {
              Some(log.size + prev.size)
            } else if (log.logStartOffset > startOffset) {
              // With logStartOffset 100 and startOffset 40, the tiered segments in 40..99 are
              // added.
              getTierSegmentInfoForRange(replicaManager, topicPartition, startOffset, log.logStartOffset - 1) match {
                case Some(gap) =>
                  Some(log.size + prev.size + gap.size)
                case None =>
                  None
              }
            } else {
              // With logStartOffset 100 and startOffset 150, the tiered segments in 100..149 are
              // subtracted from the local size; an empty range makes the result None.
              getTierSegmentInfoForRange(replicaManager, topicPartition, log.logStartOffset, startOffset - 1) match {
                case Some(extra) =>
                  Some(log.size - extra.size + prev.size)
                case None =>
                  None
              }
            }
          case None =>
            None
        }
      case None =>
        None
    }
  }

  def getBrokerId(replicaManager: ReplicaManager): Int = {
    replicaManager.config.brokerId
  }

  def getLocalLogRetentionSize(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[Long] = {
    replicaManager.logManager.getLog(topicPartition) match {
      case Some(log: AbstractLog) =>
        Some(log.config.retentionSize)
      case _=>
        None
    }
  }

  def getLocalLogRetentionMs(replicaManager: ReplicaManager, topicPartition: TopicPartition): Option[Long] = {
    replicaManager.logManager.getLog(topicPartition) match {
      case Some(log: AbstractLog) =>
        Some(log.config.retentionMs)
      case _=>
        None
    }
  }

  def getLocalStartOffsetForEpoch(replicaManager: ReplicaManager, topicPartition: TopicPartition, epoch: Int): Option[Long] = {
    replicaManager.logManager.getLog(topicPartition) match {
      case Some(log) =>
        // An offset is returned only when the log has a leader epoch cache.
        log.leaderEpochCache match {
          case Some(cache) =>
            Some(cache.offsetForEpoch(epoch))
          case _ =>
            None
        }

      case _ =>
        None
    }
  }

  def isNonCompacted(replicaManager: ReplicaManager, topicPartition: TopicPartition): Boolean = {
    replicaManager.logManager.getLog(topicPartition) match {
      case Some(log) =>
        !log.config.compact
      case _ =>
        // A missing log reports false, the same as a compacted one.
        false
    }
  }

  /**
   * Size uses the same units as the log size it is added to or subtracted from in the estimate.
   */
  case class MaxTimestampWithSize(maxTimestamp: Long, size: Long)
}

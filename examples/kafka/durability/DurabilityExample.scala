package kafka.durability

import java.util
import kafka.cluster.Partition
import kafka.log.{AbstractLog, LeaderEpochCache, LogConfig, TierSegment}
import kafka.server.{KafkaConfig, ReplicaManager}
import org.apache.kafka.common.TopicPartition

/** Prints each durability fact for a tiered leader log and a compacted follower log. */
object DurabilityExample {
  def main(args: Array[String]): Unit = {
    val tiered = new TopicPartition("orders", 0)
    val compacted = new TopicPartition("accounts", 0)
    // Offsets run from 100 to 250 with a high watermark of 240, and epoch 0 starts at offset 0 and
    // epoch 3 at 120. The three tier segments' first two fields run 0-49, 50-99 and 100-149.
    val tieredLog = new AbstractLog(tiered, LogConfig(tierEnable = true, compact = false, 1000000L, 3600000L),
      logStartOffset = 100, logEndOffset = 250, highWatermark = 240, size = 15000,
      Some(new LeaderEpochCache(Seq(0 -> 0L, 3 -> 120L))),
      Seq(TierSegment(0, 49, 500, 5000), TierSegment(50, 99, 900, 4000), TierSegment(100, 149, 1300, 6000)))
    // This log gets no leader epoch cache and no tier segment list, so the epoch and tier queries
    // below run against a log that has neither.
    val compactedLog = new AbstractLog(compacted, LogConfig(tierEnable = true, compact = true, -1L, 86400000L),
      logStartOffset = 0, logEndOffset = 80, highWatermark = 80, size = 2000, None)
    val props = new util.HashMap[String, AnyRef]()
    props.put("broker.id", "1")
    val rm = new ReplicaManager(new KafkaConfig(props), Seq(
      new Partition(tiered, Some(tieredLog), isLeader = true, Set(1, 2)),
      new Partition(compacted, Some(compactedLog), isLeader = false, Set(2, 3))))

    println(s"broker id: ${Utils.getBrokerId(rm)}")
    for (tp <- Seq(tiered, compacted)) {
      println(s"$tp: live offset ${Utils.getLiveOffset(rm, tp)}, log end ${Utils.getLogEndOffset(rm, tp)}, " +
        s"latest epoch ${Utils.getLatestEpoch(rm, tp)}, tiered ${rm.logManager.getLog(tp).map(Utils.isTieredLog)}")
      println(s"  retention size ${Utils.getLocalLogRetentionSize(rm, tp)}, ms ${Utils.getLocalLogRetentionMs(rm, tp)}, " +
        s"non-compacted ${Utils.isNonCompacted(rm, tp)}, start offset for epoch 3 ${Utils.getLocalStartOffsetForEpoch(rm, tp, 3)}")
      println(s"  previous tier segment before 100 ${Utils.getPreviousTierSegmentInfo(rm, tp, 100)}, " +
        s"tier range 40..99 ${Utils.getTierSegmentInfoForRange(rm, tp, 40, 99)}")
      // For orders-0 these starts fall before, at and past its log start of 100; for accounts-0,
      // whose end offset is 80, 100 and 130 lie beyond its end.
      for (start <- Seq(40L, 100L, 130L))
        println(s"  estimated range size from $start: ${Utils.getEstimatedLogRangeSize(rm, tp, start)}")
    }
  }
}

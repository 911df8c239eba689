/*
 * Checks the durability Utils lookups against a ReplicaManager built from three hosted partitions:
 * a tiered leader, a tiered follower with no tiered segments, and a leader with tiering off. A
 * fourth partition is not hosted at all. Lookups that go through the leader's log give None on the
 * follower, while getLogEndOffset still answers. Every lookup on the unhosted partition comes back
 * empty or false.
 */
package kafka.durability

import java.util.Collections
import kafka.cluster.Partition
import kafka.durability.Utils.MaxTimestampWithSize
import kafka.log.{AbstractLog, LeaderEpochCache, LogConfig, TierSegment}
import kafka.server.{KafkaConfig, ReplicaManager}
import org.apache.kafka.common.TopicPartition
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DurabilityUtilsTest {
  private val leader = new TopicPartition("orders", 0)
  private val follower = new TopicPartition("orders", 1)
  private val plain = new TopicPartition("plain", 0)
  private val missing = new TopicPartition("missing", 0)
  /**
   * The tiered segments cover offsets 0-49, 50-99 and 100-149, with max timestamps 500, 900 and
   * 1300 and sizes 5000, 4000 and 6000.
   */
  private val segments = Seq(TierSegment(0, 49, 500, 5000), TierSegment(50, 99, 900, 4000), TierSegment(100, 149, 1300, 6000))

  private def log(tp: TopicPartition, tier: Boolean, segs: Seq[TierSegment] = segments) =
    // Positional values: log start 100, log end 250, high watermark 240, local size 15000. The
    // epoch cache starts epoch 0 at offset 0 and epoch 3 at offset 120.
    new AbstractLog(tp, LogConfig(tier, compact = false, 1000L, 2000L), 100, 250, 240, 15000,
      Some(new LeaderEpochCache(Seq(0 -> 0L, 3 -> 120L))), segs)

  private val rm = new ReplicaManager(new KafkaConfig(Collections.singletonMap("broker.id", "1")), Seq(
    new Partition(leader, Some(log(leader, tier = true)), isLeader = true, Set(1, 2)),
    new Partition(follower, Some(log(follower, tier = true, Seq.empty)), isLeader = false, Set(2)),
    new Partition(plain, Some(log(plain, tier = false)), isLeader = true, Set(1))))

  @Test def leaderFacts(): Unit = {
    // Expected tuple: high watermark 240, log start 100, latest epoch 3, and the leader's in-sync
    // replicas.
    assertEquals(Some((240L, 100L, 3, Set(1, 2))), Utils.getLiveOffset(rm, leader))
    assertEquals(Some(120L), Utils.getLocalStartOffsetForEpoch(rm, leader, 3))
    // The range 60-120 overlaps the 50-99 and 100-149 segments, so the max timestamp is 1300 and
    // the size is 4000 + 6000 = 10000.
    assertEquals(Some(MaxTimestampWithSize(1300, 10000)), Utils.getTierSegmentInfoForRange(rm, leader, 60, 120))
    assertEquals(1, Utils.getBrokerId(rm))
  }

  @Test def estimateBranches(): Unit = {
    // Each expected estimate is the local size 15000 adjusted by the segment sizes above. The
    // offsets 100, 40 and 130 pick cases where the last segment starting before the offset begins
    // at 50, at 0, and at 100, the local log's own start.
    assertEquals(Some(15000L + 4000), Utils.getEstimatedLogRangeSize(rm, leader, 100))
    assertEquals(Some(15000L + 5000 + 9000), Utils.getEstimatedLogRangeSize(rm, leader, 40))
    assertEquals(Some(15000L - 6000 + 6000), Utils.getEstimatedLogRangeSize(rm, leader, 130))
    assertEquals(None, Utils.getEstimatedLogRangeSize(rm, follower, 100), "no tiered segment before the offset")
  }

  @Test def followerMissingAndUntieredLogs(): Unit = {
    assertEquals(None, Utils.getLiveOffset(rm, follower))
    assertEquals(Some(250L), Utils.getLogEndOffset(rm, follower))
    assertEquals((None, None, None, false), (Utils.getLiveOffset(rm, missing), Utils.getLatestEpoch(rm, missing),
      Utils.getLocalLogRetentionMs(rm, missing), Utils.isNonCompacted(rm, missing)))
    // The plain log was given the same segments, but tiering is off in its config, so the tier
    // lookups give None.
    assertEquals(None, Utils.getPreviousTierSegmentInfo(rm, plain, 100))
    assertEquals(None, Utils.getEstimatedLogRangeSize(rm, plain, 100))
  }
}

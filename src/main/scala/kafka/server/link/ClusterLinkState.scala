/*
 * Link states, the controller's per-topic mirror states, and the names that metrics give them.
 */
package kafka.server.link

import java.util.UUID

sealed abstract class ClusterLinkState(val name: String)
case object ActiveClusterLink extends ClusterLinkState("active")
case object FailedClusterLink extends ClusterLinkState("failed")
case object PausedClusterLink extends ClusterLinkState("paused")

sealed abstract class TopicLinkState(val name: String)
case object TopicLinkMirror extends TopicLinkState("ACTIVE")
case object TopicLinkPausedMirror extends TopicLinkState("PAUSED")
case object TopicLinkFailedMirror extends TopicLinkState("FAILED")
case object TopicLinkPendingStoppedMirror extends TopicLinkState("PENDING_STOPPED")
case object TopicLinkStoppedMirror extends TopicLinkState("STOPPED")

/** A linked topic's state on the controller: the link it mirrors from and where the mirror stands. */
sealed trait ClusterLinkTopicState {
  def linkName: String
  def linkId: UUID
  def state: TopicLinkState
}

object ClusterLinkTopicState {
  final case class Mirror(linkName: String, linkId: UUID) extends ClusterLinkTopicState {
    def state: TopicLinkState = TopicLinkMirror
  }
  final case class PendingStoppedMirror(linkName: String, linkId: UUID) extends ClusterLinkTopicState {
    def state: TopicLinkState = TopicLinkPendingStoppedMirror
  }
  final case class StoppedMirror(linkName: String, linkId: UUID) extends ClusterLinkTopicState {
    def state: TopicLinkState = TopicLinkStoppedMirror
  }
  final case class FailedMirror(linkName: String, linkId: UUID) extends ClusterLinkTopicState {
    def state: TopicLinkState = TopicLinkFailedMirror
  }
}

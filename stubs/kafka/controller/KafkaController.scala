/*
 * Stand-in for the broker's controller: whether it is active, the live brokers, and the linked
 * topics' states, which it reports to registered listeners and moves to StoppedMirror when asked.
 */
package kafka.controller

import kafka.server.link.ClusterLinkFactory.ControllerLinkedTopicListener
import kafka.server.link.ClusterLinkTopicState
import kafka.server.link.ClusterLinkTopicState.{PendingStoppedMirror, StoppedMirror}
import org.apache.kafka.common.errors.InvalidRequestException

class ControllerContext(@volatile var liveBrokerIds: Set[Int]) {
  @volatile var linkedTopics: Map[String, ClusterLinkTopicState] = Map.empty
}

class KafkaController(@volatile var isActive: Boolean, liveBrokerIds: Set[Int]) {
  val controllerContext = new ControllerContext(liveBrokerIds)
  private var listeners = List.empty[ControllerLinkedTopicListener]

  def registerLinkedTopicListener(listener: ControllerLinkedTopicListener): Unit = synchronized {
    listeners ::= listener
    controllerContext.linkedTopics.foreach { case (topic, state) => listener.onStateInit(topic, state) }
  }

  def setLinkedTopicState(topic: String, state: Option[ClusterLinkTopicState]): Unit = synchronized {
    val oldState = controllerContext.linkedTopics.get(topic)
    controllerContext.linkedTopics = state.map(s => controllerContext.linkedTopics.updated(topic, s))
      .getOrElse(controllerContext.linkedTopics - topic)
    listeners.foreach(_.onStateChange(topic, oldState, state))
  }

  def stopMirror(topic: String): Unit = synchronized {
    controllerContext.linkedTopics.get(topic) match {
      case Some(PendingStoppedMirror(linkName, linkId)) => setLinkedTopicState(topic, Some(StoppedMirror(linkName, linkId)))
      case state => throw new InvalidRequestException(s"Topic '$topic' is not a pending stopped mirror: $state")
    }
  }
}

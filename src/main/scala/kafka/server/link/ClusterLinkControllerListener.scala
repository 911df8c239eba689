/*
 * Reacts to the controller's cluster link topic state by starting a ClusterLinkStopTopicMirror
 * task whenever a topic becomes PendingStoppedMirror. Tasks requested before startup are queued in
 * startupWork and run once startup is called; after that they run immediately. The volatile
 * initialized flag gives a lock-free fast path, while the queue itself is touched only under the
 * listener's monitor.
 */
package kafka.server.link

import java.util.UUID

import kafka.server.link.ClusterLinkFactory.ControllerLinkedTopicListener
import kafka.server.link.ClusterLinkTopicState.PendingStoppedMirror
import kafka.utils.Logging

import scala.collection.mutable

class ClusterLinkControllerListener(manager: ClusterLinkManager)
    extends ControllerLinkedTopicListener with Logging {

  @volatile private var initialized = false
  private var startupWork = mutable.Buffer[() => Unit]()

  /**
   * Notify the listener that it is initialized and can perform work,
   * including any work queued before startup.
   */
  def startup(): Unit = {
    // Take a snapshot of startup work under synchronized. Then perform the work outside
    // synchronized.
    val startupWork: mutable.Buffer[() => Unit] = synchronized {
      // A second startup finds nothing to run, since the first one took the queue.
      if (initialized)
        mutable.Buffer.empty
      else {
        initialized = true
        val work = this.startupWork
        // Nulling the buffer makes maybeRun's Option guard drop work arriving while initialized is
        // false after startup, instead of queueing it.
        this.startupWork = null
        work
      }
    }
    // Queued tasks run outside the monitor so their startup does not block concurrent maybeRun
    // callers.
    startupWork.foreach(_())
  }

  def shutdown(): Unit = {
    initialized = false
  }

  override def onStateInit(topic: String, state: ClusterLinkTopicState): Unit = {
    trace(s"See controller cluster link topic state initialization for '$topic': $state")

    state match {
      case _: PendingStoppedMirror => runStopTopicMirrorTask(topic, state.linkId)
      case _ =>
    }
  }

  override def onStateChange(topic: String, oldState: Option[ClusterLinkTopicState], newState: Option[ClusterLinkTopicState]): Unit = {
    trace(s"See controller cluster link topic state change for '$topic': $oldState -> $newState")

    // Starts a task only on entry into the pending state: None to Pending or Active to Pending
    // starts one, while Pending to Pending does not.
    if (oldState.forall(os => !isPendingStopped(os)) && newState.exists(ns => isPendingStopped(ns))) {
      runStopTopicMirrorTask(topic, newState.get.linkId)
    }
  }

  private def isPendingStopped(state: ClusterLinkTopicState): Boolean = state.isInstanceOf[PendingStoppedMirror]

  private def runStopTopicMirrorTask(
      topic: String,
      linkId: UUID
  ): Unit = {
    manager.clientManager(linkId) match {
      case Some(cmt) => cmt match {
        case clientManager: ClusterLinkClientManager =>
          val task = new ClusterLinkStopTopicMirror(
            topic,
            clientManager,
            () => clientManager.destAdminFactory()
          )
          maybeRun(() => { task.startup() })

        case _: ClusterLinkFailed.ClientManager =>
          error(s"Cannot start 'stop topic mirror' task, cluster link '$linkId' is in a failed state")

        case t =>
          throw new IllegalStateException(s"Unhandled link manager type $t")
      }

      case None =>
        warn(s"Unable to resolve client manager for link ID '$linkId', " +
          s"may be due to cluster link deletion race")
    }
  }

  private def maybeRun(work: () => Unit): Unit = {
    // When initialized reads false, it is checked again under the monitor so work cannot be queued
    // after startup has already taken the buffer.
    val runNow = initialized || synchronized {
      if (initialized)
        true
      else {
        Option(startupWork).foreach(_ += work)
        false
      }
    }
    if (runNow)
      work()
  }
}

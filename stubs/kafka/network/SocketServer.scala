/*
 * Stand-in for the broker's socket server: it keeps each reversed channel under its listener and,
 * when the peer closes the socket, closes the channel, which runs its close callback.
 */
package kafka.network

import java.nio.ByteBuffer
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}

import org.apache.kafka.common.network.{ListenerName, ReverseChannel}

import scala.jdk.CollectionConverters._

class SocketServer {
  private val reversed = new ConcurrentHashMap[ListenerName, CopyOnWriteArrayList[ReverseChannel]]()

  def reverseAndAdd(listenerName: ListenerName, reverseChannel: ReverseChannel): Unit = {
    val channels = reversed.computeIfAbsent(listenerName, _ => new CopyOnWriteArrayList[ReverseChannel])
    channels.add(reverseChannel)
    val watcher = new Thread(() => {
      val buffer = ByteBuffer.allocate(1024)
      try while (reverseChannel.channel.socketChannel.read(buffer) >= 0) buffer.clear()
      catch { case _: java.io.IOException => }
      channels.remove(reverseChannel)
      reverseChannel.close()
    }, s"reverse-channel-${reverseChannel.channel.id}")
    watcher.setDaemon(true)
    watcher.start()
  }

  /** The open reversed channels on the listener. */
  def reversedChannels(listenerName: ListenerName): Seq[ReverseChannel] =
    Option(reversed.get(listenerName)).map(_.asScala.toSeq).getOrElse(Seq.empty)
}

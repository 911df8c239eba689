/*
 * The settings of one cluster link: how it connects to the remote cluster, which side starts the
 * connections, whether it is paused, and the local client overrides (settings prefixed "local.").
 */
package kafka.server.link

import java.util

import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.common.config.{AbstractConfig, ConfigDef}
import org.apache.kafka.common.config.ConfigDef.{Importance, Type, ValidString}

import scala.jdk.CollectionConverters._

/**
 * Which side of the link this cluster is; lowerCaseName goes into ClusterLinkMetadata's log
 * context.
 */
sealed abstract class LinkMode(val name: String) {
  val lowerCaseName: String = name.toLowerCase
}

object LinkMode {
  case object Destination extends LinkMode("DESTINATION")
  case object Source extends LinkMode("SOURCE")

  /**
   * Matching ignores case, so "source" gives Source, and any other string throws
   * IllegalArgumentException. ValidString.in in the ConfigDef accepts only the exact uppercase
   * names, so only those arrive through ClusterLinkConfig.
   */
  def fromString(mode: String): LinkMode = Seq(Destination, Source).find(_.name.equalsIgnoreCase(mode))
    .getOrElse(throw new IllegalArgumentException(s"Unknown link mode $mode"))
}

sealed abstract class ConnectionMode(val name: String)

object ConnectionMode {
  case object Inbound extends ConnectionMode("INBOUND")
  case object Outbound extends ConnectionMode("OUTBOUND")

  /**
   * Same case-insensitive lookup as LinkMode.fromString, throwing on anything but the two names.
   */
  def fromString(mode: String): ConnectionMode = Seq(Inbound, Outbound).find(_.name.equalsIgnoreCase(mode))
    .getOrElse(throw new IllegalArgumentException(s"Unknown connection mode $mode"))
}

object ClusterLinkConfig {
  val ClusterLinkPausedProp = "cluster.link.paused"
  val LinkModeProp = "link.mode"
  val ConnectionModeProp = "connection.mode"
  val LocalListenerNameProp = "local.listener.name"
  val ReverseConnectionSetupTimeoutMsProp = "reverse.connection.setup.timeout.ms"
  val LocalPrefix = "local."

  /**
   * Defines every link setting with its default. Keys not defined here, such as the local.*
   * overrides, remain only in originals.
   */
  private val configDef = new ConfigDef()
    .define(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, Type.LIST, "", Importance.HIGH, "The remote cluster's bootstrap servers.")
    .define(CommonClientConfigs.CLIENT_DNS_LOOKUP_CONFIG, Type.STRING, "use_all_dns_ips", Importance.LOW, "How bootstrap names are looked up.")
    .define(CommonClientConfigs.RETRY_BACKOFF_MS_CONFIG, Type.LONG, 100L, Importance.LOW, "Backoff between metadata refreshes.")
    .define(CommonClientConfigs.METADATA_MAX_AGE_CONFIG, Type.LONG, 300000L, Importance.LOW, "Age after which metadata is refreshed.")
    .define(ClusterLinkPausedProp, Type.BOOLEAN, false, Importance.MEDIUM, "Whether the link is paused.")
    .define(LinkModeProp, Type.STRING, LinkMode.Destination.name, ValidString.in("DESTINATION", "SOURCE"), Importance.MEDIUM,
      "Whether this cluster is the link's destination or source.")
    .define(ConnectionModeProp, Type.STRING, ConnectionMode.Outbound.name, ValidString.in("INBOUND", "OUTBOUND"), Importance.MEDIUM,
      "Whether this cluster starts the link's connections (OUTBOUND) or the remote one does (INBOUND).")
    .define(LocalListenerNameProp, Type.STRING, "", Importance.MEDIUM, "The local listener that reverse connections are served on.")
    .define(ReverseConnectionSetupTimeoutMsProp, Type.INT, 30000, Importance.LOW, "Time allowed to set up a reverse connection.")

  /**
   * Any key with these prefixes counts, e.g. ssl.truststore.location or sasl.mechanism.
   */
  private val connectionResetPrefixes = Seq("sasl.", "ssl.")

  /** Whether a change of the key changes how connections are made or authenticated. */
  def needsConnectionResetOnUpdate(key: String): Boolean =
    // E.g. bootstrap.servers or ssl.keystore.password gives true, while cluster.link.paused or
    // retry.backoff.ms gives false.
    key == CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG || key == CommonClientConfigs.SECURITY_PROTOCOL_CONFIG ||
      key == LocalListenerNameProp || connectionResetPrefixes.exists(key.startsWith)
}

/**
 * Values are read once in the constructor, so a changed link needs a new ClusterLinkConfig. The
 * false argument turns off AbstractConfig's logging of the parsed values.
 */
class ClusterLinkConfig(props: util.Map[_, _]) extends AbstractConfig(ClusterLinkConfig.configDef, props, false) {
  import ClusterLinkConfig._

  val clusterLinkPaused: Boolean = getBoolean(ClusterLinkPausedProp)
  val linkMode: LinkMode = LinkMode.fromString(getString(LinkModeProp))
  val connectionMode: ConnectionMode = ConnectionMode.fromString(getString(ConnectionModeProp))
  val localListenerName: String = getString(LocalListenerNameProp)
  val bootstrapServers: util.List[String] = getList(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG)
  val dnsLookup: String = getString(CommonClientConfigs.CLIENT_DNS_LOOKUP_CONFIG)
  val metadataRefreshBackoffMs: Long = getLong(CommonClientConfigs.RETRY_BACKOFF_MS_CONFIG)
  val metadataMaxAgeMs: Long = getLong(CommonClientConfigs.METADATA_MAX_AGE_CONFIG)
  val reverseConnectionSetupTimeoutMs: Int = getInt(ReverseConnectionSetupTimeoutMsProp)

  /** The settings prefixed "local.", prefix removed, but for the local listener name. */
  def localClientConfigOverrides: util.Map[String, AnyRef] =
    // originalsWithPrefix strips "local.", so local.listener.name comes back as listener.name and
    // is dropped by comparing with the prefix restored. E.g. local.retries=3 yields retries=3.
    originalsWithPrefix(LocalPrefix).asScala.filter { case (k, _) => LocalPrefix + k != LocalListenerNameProp }.asJava
}

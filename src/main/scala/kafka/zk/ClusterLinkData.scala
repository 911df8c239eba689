/*
 * The persisted identity of a cluster link: its name, id, the remote cluster id when known, and the
 * tenant prefix that begins the name of a tenant's link.
 */
package kafka.zk

import java.util.UUID

case class ClusterLinkData(linkName: String, linkId: UUID, clusterId: Option[String], tenantPrefix: Option[String])

/* Client-library stand-in: the error for a request on a paused cluster link. */
package org.apache.kafka.common.errors

class ClusterLinkPausedException(message: String) extends ApiException(message)

// Stand-in for the maker's MQTT 3.1.1 packet module: only what this client calls.
package com.elbevel.mqtt3.controlpacket

import com.elbevel.mqtt.controlpacket.*

/** A PUBLISH with its decoded payload. */
data class PublishMessageV4(override val topic: String, val payload: Any) : PublishMessage

/** A PUBACK. */
data class PublishAcknowledgment(override val packetIdentifier: Int) : IPublishAcknowledgment

/** A PUBCOMP. */
data class PublishComplete(override val packetIdentifier: Int) : IPublishComplete

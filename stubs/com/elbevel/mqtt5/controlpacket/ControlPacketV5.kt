// Stand-in for the maker's MQTT 5 packet module: only what this client calls.
package com.elbevel.mqtt5.controlpacket

import com.elbevel.mqtt.controlpacket.PublishMessage

/** MQTT 5 packets. */
interface ControlPacketV5 {
    /** A PUBLISH with its decoded payload. */
    data class Publish(override val topic: String, val payload: Any) : PublishMessage
}

// Stand-in for the maker's MQTT packet module: only what this client calls.
package com.elbevel.mqtt.controlpacket

/** A PUBLISH of any protocol version. */
interface PublishMessage {
    val topic: String
}

/** A PUBACK. */
interface IPublishAcknowledgment {
    val packetIdentifier: Int
}

/** A PUBCOMP. */
interface IPublishComplete {
    val packetIdentifier: Int
}

/** A topic filter: `+` matches one level, a last `#` the rest and its parent level. */
@JvmInline
value class TopicFilter(val value: String) {
    fun matches(topic: String): Boolean {
        val levels = value.split('/')
        val topicLevels = topic.split('/')
        for ((i, level) in levels.withIndex()) {
            if (level == "#") return true
            if (level != "+" && level != topicLevels.getOrNull(i)) return false
        }
        return levels.size == topicLevels.size
    }
}

package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.IPublishAcknowledgment

/**
 * Per-publish state for QoS 1 (at-least-once delivery).
 * Emitted via [PublishResult.QoS1.state].
 */
sealed interface QoS1State {
    /** Queued; not yet sent. */
    data object Queued : QoS1State

    /** PUBLISH sent; awaiting PUBACK. */
    data object Sent : QoS1State

    /** PUBACK received. */
    data class Acknowledged(
        val ack: IPublishAcknowledgment,
    ) : QoS1State
}

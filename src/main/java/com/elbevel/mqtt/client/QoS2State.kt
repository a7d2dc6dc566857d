package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.IPublishComplete

/**
 * Per-publish state for QoS 2 (exactly-once delivery).
 * Emitted via [PublishResult.QoS2.state].
 */
sealed interface QoS2State {
    /** Queued; not yet sent. */
    data object Queued : QoS2State

    /** PUBLISH sent; awaiting PUBREC. */
    data object Sent : QoS2State

    /** PUBREC received. */
    data object Received : QoS2State

    /** PUBREL sent; awaiting PUBCOMP. */
    data object Released : QoS2State

    /** PUBCOMP received. */
    data class Complete(
        val comp: IPublishComplete,
    ) : QoS2State
}

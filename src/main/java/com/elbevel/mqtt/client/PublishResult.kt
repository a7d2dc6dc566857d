package com.elbevel.mqtt.client

import kotlinx.coroutines.flow.StateFlow

/**
 * Result of a publish.
 *
 * - [QoS0Sent]: no packet ID, no ack tracking
 * - [QoS1]: packet ID + [StateFlow] of [QoS1State]
 * - [QoS2]: packet ID + [StateFlow] of [QoS2State]
 */
sealed interface PublishResult {
    /**
     * A single object: QoS 0 has no packet ID and no acknowledgment to track.
     */
    data object QoS0Sent : PublishResult

    data class QoS1(
        val packetId: Int,
        val state: StateFlow<QoS1State>,
    ) : PublishResult

    data class QoS2(
        val packetId: Int,
        val state: StateFlow<QoS2State>,
    ) : PublishResult
}

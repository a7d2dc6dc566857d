package com.elbevel.mqtt.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reconnect loop that keeps a [ConnectivityManager] running across
 * failures.
 *
 * Lifecycle:
 * - While the coroutine is active, `cm.run()` is called again and again.
 * - Cancelling the coroutine stops the loop; a [CancellationException]
 *   is rethrown.
 * - Any other failure from `cm.run()` waits
 *   [MqttClient.reconnectBackoff] before the next attempt.
 *
 * @param cm the [ConnectivityManager] to drive.
 */
internal class ReconnectLoop(
    private val cm: ConnectivityManager,
) {
    suspend fun run() {
        // Checked before each attempt, so after cancellation no further cm.run() call starts.
        while (currentCoroutineContext().isActive) {
            try {
                // A normal return from cm.run() loops straight into another call with no backoff;
                // only thrown failures wait.
                cm.run()
            } catch (e: CancellationException) {
                // Structured cancellation. Let it propagate naturally.
                throw e
            } catch (e: Throwable) {
                // Connection-level failure: sleep the backoff, then the
                // next iteration calls cm.run() again.
                delay(MqttClient.reconnectBackoff)
            }
        }
    }
}

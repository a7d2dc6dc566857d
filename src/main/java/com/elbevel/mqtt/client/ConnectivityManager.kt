/*
 * Speaks MQTT 3.1.1 over a new socket on each call of run: it sends CONNECT, checks the CONNACK
 * and resends the stored subscriptions. Then one coroutine writes queued packets while the caller
 * reads and handles incoming ones until the socket fails or run is cancelled, so run ends only by
 * throwing. subscribe, unsubscribe and publish only put encoded packets on the queue, which is a
 * field, so they also work between connections. Outgoing QoS 1 and 2 publishes are tracked by
 * packet id in state flows that the reader moves on.
 */
package com.elbevel.mqtt.client

import com.elbevel.buffer.codec.Codec
import com.elbevel.mqtt.controlpacket.TopicFilter
import com.elbevel.mqtt3.controlpacket.*
import java.io.DataInputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*

/** One MQTT 3.1.1 connection at a time: [run] writes and reads packets until the socket fails. */
internal class ConnectivityManager(
    private val host: String,
    private val port: Int,
    private val dispatcher: PublishDispatcher,
    private val codecs: TopicTrie<Codec<*>>,
    private val incoming: MutableSharedFlow<Any?>,
) {
    /** Packets to write, each with what to do then. */
    private val queue = Channel<Pair<ByteArray, () -> Unit>>(Channel.UNLIMITED)
    // Encoded SUBSCRIBE packet for each filter, written again on every new connection; subscribing
    // a filter again replaces its packet.
    private val subscriptions = ConcurrentHashMap<TopicFilter, ByteArray>()
    // Outgoing QoS 1 publishes awaiting PUBACK, by packet id; callers add entries from their own
    // threads and the reader removes them.
    private val qos1 = ConcurrentHashMap<Int, MutableStateFlow<QoS1State>>()
    private val qos2 = ConcurrentHashMap<Int, MutableStateFlow<QoS2State>>()
    private val lastPacketId = AtomicInteger()

    suspend fun run() = withContext(Dispatchers.IO) {
        Socket(host, port).use { socket ->
            // Only closing the socket ends a blocking read.
            launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { socket.close() } }
            val input = DataInputStream(socket.getInputStream().buffered())
            val output = socket.getOutputStream()
            // CONNECT with protocol level 4, connect flags 2 (clean session) and keep alive 0.
            output.write(packet(0x10, string("MQTT") + byteArrayOf(4, 2, 0, 0) + string("")))
            val (header, body) = read(input)
            // The reply must be a CONNACK (0x20) with return code 0; anything else ends run with
            // IllegalStateException.
            check(header == 0x20 && body[1] == 0.toByte()) { "Connection refused: ${body[1]}" }
            // Written before the writer starts, so subscriptions are restored ahead of any queued
            // packet.
            subscriptions.values.forEach(output::write)
            // The only writer, so packets never interleave; onWritten runs once write has
            // returned.
            launch { for ((bytes, onWritten) in queue) output.write(bytes).also { onWritten() } }
            while (true) read(input).let { (type, packet) -> handle(type, packet)?.let { incoming.emit(it) } }
        }
    }

    // Queued without a connection too: sent twice on connecting, it does no harm.
    fun subscribe(filter: TopicFilter, qos: Int) =
        send(packet(0x82, id(nextPacketId()) + string(filter.value) + byteArrayOf(qos.toByte())).also { subscriptions[filter] = it })

    fun unsubscribe(filter: TopicFilter) {
        subscriptions.remove(filter)
        send(packet(0xA2, id(nextPacketId()) + string(filter.value)))
    }

    fun publish(topic: String, payload: ByteArray, qos: Int): PublishResult {
        val packetId = if (qos > 0) nextPacketId() else 0
        val bytes = packet(0x30 or (qos shl 1), string(topic) + (if (qos > 0) id(packetId) else byteArrayOf()) + payload)
        return when (qos) {
            0 -> PublishResult.QoS0Sent.also { send(bytes) }
            1 -> PublishResult.QoS1(packetId, track(qos1, packetId, bytes, QoS1State.Queued, QoS1State.Sent))
            else -> PublishResult.QoS2(packetId, track(qos2, packetId, bytes, QoS2State.Queued, QoS2State.Sent))
        }
    }

    // The acknowledgment may be read before the state is moved on to sent.
    private fun <S> track(states: MutableMap<Int, MutableStateFlow<S>>, id: Int, bytes: ByteArray, queued: S, sent: S) =
        MutableStateFlow(queued).also { states[id] = it; send(bytes) { it.compareAndSet(queued, sent) } }

    private suspend fun handle(header: Int, body: ByteArray): Any? {
        // In a PUBLISH, the length of its topic.
        val packetId = (body[0].toInt() and 255 shl 8) + (body[1].toInt() and 255)
        when (header shr 4) {
            3 -> {
                val qos = (header shr 1) and 3
                val topic = String(body, 2, packetId)
                // Example: for topic t/a, packetId is 3 and the topic fills body[2..5); at QoS 1
                // or 2 the id takes body[5..7) and payloadStart is 7.
                val payloadStart = if (qos > 0) packetId + 4 else packetId + 2
                // QoS 1 is answered with PUBACK (0x40) and QoS 2 with PUBREC (0x50), each echoing
                // the two id bytes just before the payload.
                if (qos > 0) send(packet(if (qos == 1) 0x40 else 0x50, body.copyOfRange(payloadStart - 2, payloadStart)))
                val bytes = body.copyOfRange(payloadStart, body.size)
                // The first codec in trie order whose filter matches decodes the payload; with
                // none, the raw bytes are kept.
                return PublishMessageV4(topic, codecs.matchAll(topic).firstOrNull()?.decode(bytes) ?: bytes)
                    .also { dispatcher.dispatch(it) }
            }
            4 -> return PublishAcknowledgment(packetId).also { qos1.remove(packetId)?.value = QoS1State.Acknowledged(it) }
            5 -> {
                // PUBREC: the publish is marked Received and answered with PUBREL; once that is
                // written it moves to Released, unless a PUBCOMP has already removed it.
                qos2[packetId]?.value = QoS2State.Received
                send(packet(0x62, id(packetId))) { qos2[packetId]?.compareAndSet(QoS2State.Received, QoS2State.Released) }
            }
            6 -> send(packet(0x70, id(packetId)))
            7 -> return PublishComplete(packetId).also { qos2.remove(packetId)?.value = QoS2State.Complete(it) }
        }
        return null
    }

    private fun send(bytes: ByteArray, onWritten: () -> Unit = {}) = queue.trySend(bytes to onWritten)

    // Ids run 1 to 65535 and then wrap: counter 0 gives 1, 65534 gives 65535 and 65535 gives 1
    // again, skipping 0.
    private fun nextPacketId() = lastPacketId.getAndIncrement() % 65535 + 1

    private fun packet(header: Int, body: ByteArray): ByteArray {
        val bytes = mutableListOf(header.toByte())
        var length = body.size
        do {
            // Variable byte length with seven bits per byte, low group first and the high bit set
            // while more follow: 200 gives 0xC8 then 0x01, and 0 still gives one byte.
            bytes += (length % 128 or if (length >= 128) 128 else 0).toByte()
            length /= 128
        } while (length > 0)
        return bytes.toByteArray() + body
    }

    private fun read(input: DataInputStream): Pair<Int, ByteArray> {
        val header = input.readUnsignedByte()
        var length = 0
        var shift = 0
        do {
            val byte = input.readUnsignedByte()
            // Inverse of the length in packet: 0xC8 0x01 gives 72 + (1 shl 7) = 200.
            length += (byte and 127) shl shift
            shift += 7
        } while (byte >= 128)
        return header to ByteArray(length).also(input::readFully)
    }

    private fun string(text: String) = text.toByteArray().let { id(it.size) + it }

    private fun id(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
}

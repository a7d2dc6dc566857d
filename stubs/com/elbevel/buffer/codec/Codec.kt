// Stand-in for the maker's buffer library: only what this client calls.
package com.elbevel.buffer.codec

/** Turns the bytes of a payload into a [T]. */
fun interface Codec<T : Any> {
    fun decode(bytes: ByteArray): T
}

/** Implemented by a typed payload class. */
interface Payload

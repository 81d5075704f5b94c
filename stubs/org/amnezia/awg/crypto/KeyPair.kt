// Stand-in for the AmneziaWG library's keys (not served): real X25519 keys from the JDK, raw 32 bytes each.
package org.amnezia.awg.crypto

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.Base64

/**
 * Unlike the library Key, this one takes any byte array unchecked and offers only toBase64.
 */
class Key(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)
}

class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair()
        privateKey = Key((pair.private as XECPrivateKey).scalar.get())
        publicKey = Key(littleEndian((pair.public as XECPublicKey).u))
    }

    private fun littleEndian(value: BigInteger): ByteArray =
        value.toByteArray().reversedArray().copyOf(32)
}

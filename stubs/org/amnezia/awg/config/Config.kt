// Stand-in for the AmneziaWG library's Config (not served): a real parser of the [Interface]/[Peer] text that
// the app writes. It throws IllegalArgumentException on a section, key or value it cannot read.
package org.amnezia.awg.config

import java.io.InputStream
import java.util.Base64

class Config private constructor(
    /** Section name ("Interface", "Peer") to its `Key = value` lines. */
    val sections: Map<String, Map<String, String>>,
) {
    companion object {
        private val keys = mapOf(
            "Interface" to setOf("PrivateKey", "Address", "DNS", "MTU", "IncludedApplications"),
            "Peer" to setOf("PublicKey", "Endpoint", "AllowedIPs", "PersistentKeepalive"),
        )
        private val cidr = Regex("[0-9a-fA-F.:]+/\\d{1,3}")

        /**
         * Failures throw IllegalArgumentException here, where the library's parse throws its
         * checked BadConfigException.
         */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = linkedMapOf<String, MutableMap<String, String>>()
            var current: MutableMap<String, String>? = null
            stream.bufferedReader().lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
                .forEach { line ->
                    if (line.startsWith("[")) {
                        val name = line.removeSurrounding("[", "]")
                        // Only one [Peer] section is allowed here, while the library accepts any
                        // number of them.
                        require(name in keys && name !in sections) { "Неизвестная секция: $line" }
                        current = mutableMapOf<String, String>().also { sections[name] = it }
                    } else {
                        val section = requireNotNull(current) { "Строка вне секции: $line" }
                        val key = line.substringBefore('=', "").trim()
                        // Keys outside these sets, such as ListenPort or PresharedKey, fail here
                        // but parse in the library.
                        require(key in keys.getValue(sections.entries.last().key)) { "Неизвестный ключ: $line" }
                        section[key] = line.substringAfter('=').trim()
                    }
                }
            val face = requireNotNull(sections["Interface"]) { "Нет секции [Interface]" }
            val peer = requireNotNull(sections["Peer"]) { "Нет секции [Peer]" }
            requireKey(face["PrivateKey"])
            requireKey(peer["PublicKey"])
            face["MTU"]?.let { require(it.toIntOrNull() in 576..65535) { "Неверный MTU: $it" } }
            peer["PersistentKeepalive"]?.let { require(it.toIntOrNull() in 0..65535) { "Неверный PersistentKeepalive: $it" } }
            peer["Endpoint"]?.let { require(it.substringAfterLast(':').toIntOrNull() in 1..65535) { "Неверный Endpoint: $it" } }
            listOfNotNull(face["Address"], peer["AllowedIPs"]).flatMap { it.split(',') }.map(String::trim).forEach {
                require(cidr.matches(it)) { "Неверный адрес: $it" }
            }
            return Config(sections)
        }

        private fun requireKey(value: String?) {
            val bytes = runCatching { Base64.getDecoder().decode(value.orEmpty()) }.getOrNull()
            require(bytes?.size == 32) { "Неверный ключ: $value" }
        }
    }
}

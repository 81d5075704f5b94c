/*
 * Tunnel state the home screen shows; CONNECTING and CONNECTED both count as active there.
 */
package com.branolix.vpn

enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

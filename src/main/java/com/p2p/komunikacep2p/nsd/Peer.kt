/*
 * One service found by network service discovery: its raw service name, host address and port.
 */
package com.p2p.komunikacep2p.nsd

data class Peer(val name: String, val host: String, val port: Int)

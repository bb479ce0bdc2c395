/*
 * Stand-ins for a Roku player and a DLNA/UPnP media renderer on the home network (inside the
 * private network, on loopback): each answers SSDP M-SEARCH on 239.255.255.250:1900 with the
 * LOCATION of its description on 127.0.0.1, serves its pages (the description, and Roku's
 * /query/device-info), and records every request it gets, as "METHOD uri SOAPACTION body".
 */
package com.galtelor.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SsdpDevice(port: Int, private val searchTarget: String, initialPages: Map<String, String>) : Closeable {
    /** What the device serves, by path; a test may change it. */
    val pages = ConcurrentHashMap(initialPages)
    val requests = CopyOnWriteArrayList<String>()
    val location = "http://127.0.0.1:$port/"

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val group = InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900)
    private val ssdp = MulticastSocket(1900)

    init {
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val action = exchange.requestHeaders.getFirst("SOAPACTION") ?: ""
            requests += listOf(exchange.requestMethod, exchange.requestURI.toString(), action, body).joinToString(" ")
            val page = pages[exchange.requestURI.path]
            val reply = (page ?: "").toByteArray()
            // Any POST gets 200 with an empty body unless a page is set for its path, whereas a
            // real UPnP renderer answers an AVTransport action with a SOAP response envelope.
            exchange.sendResponseHeaders(if (page != null || exchange.requestMethod == "POST") 200 else 404, reply.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        ssdp.joinGroup(group, NetworkInterface.getByName("lo"))
        thread(isDaemon = true, name = "ssdp-$port") { answerSearches() }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { ssdp.receive(packet) } catch (e: Exception) { return }
            val lines = String(packet.data, 0, packet.length).lines()
            val st = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(":")?.trim()
            // Only ssdp:all and the device's own target get a reply, and nothing is announced
            // unprompted, whereas a UPnP device also answers upnp:rootdevice and sends NOTIFY
            // alive messages.
            if (lines.first().startsWith("M-SEARCH") && (st == "ssdp:all" || st == searchTarget)) {
                val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: $searchTarget\r\n" +
                    "USN: uuid:galtelor-stub-${http.address.port}::$searchTarget\r\nLOCATION: $location\r\n\r\n"
                ssdp.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
    }

    override fun close() {
        ssdp.close()
        http.stop(0)
    }

    companion object {
        fun roku(name: String) = SsdpDevice(8060, "roku:ecp", mapOf(
            "/" to "<root><device><friendlyName>Roku Streaming Player</friendlyName><manufacturer>Roku</manufacturer></device></root>",
            "/query/device-info" to "<device-info><user-device-name>$name</user-device-name><model-name>Roku Express</model-name></device-info>"))

        fun renderer(name: String, port: Int = 49152) = SsdpDevice(port, "urn:schemas-upnp-org:device:MediaRenderer:1", mapOf(
            "/" to "<root><device><friendlyName>$name</friendlyName><manufacturer>Sony Corporation</manufacturer>" +
                "<serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>" +
                "<controlURL>/upnp/control/AVTransport</controlURL></service></serviceList></device></root>"))
    }
}

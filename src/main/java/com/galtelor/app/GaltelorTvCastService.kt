/*
 * Runs a foreground service on a TV that lets phones on the same network find it and send it cast
 * commands. On creation it posts a low-importance notification (API 26+), builds a four-thread
 * pool and submits two loops that share port 15988: a UDP loop that answers a discovery string
 * with the device name and port, and a TCP loop that accepts connections and hands each one to a
 * pool thread. Each connection supplies one JSON line, which is re-broadcast inside the app and,
 * for "play", opens the app's launch activity with the stream details as extras. The companion
 * flag isRunning is set in onCreate and cleared in onDestroy; it keeps both loops going and skips
 * repeated starts, and onDestroy closes the sockets to unblock them.
 */
package com.galtelor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

class GaltelorTvCastService : Service() {

    companion object {
        /**
         * Set only in onCreate and cleared in onDestroy, so start() can still issue a second start
         * request before the service has been created; both listener loops also use it as their
         * loop condition.
         */
        private var isRunning = false
        /**
         * UDP and TCP bind the same number, which works because the two protocols have separate
         * port spaces.
         */
        const val CAST_PORT = 15988
        const val TAG = "Cine6ixTvCastService"

        /**
         * On API 26+ startForegroundService requires the service to call startForeground soon
         * after, which onCreate does for those versions.
         */
        fun start(context: Context) {
            if (isRunning) return
            try {
                val intent = Intent(context, GaltelorTvCastService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                // Failures of the start call, such as background-start restrictions on newer
                // Android, are logged here and not rethrown to the caller.
                Log.e(TAG, "Failed calling startService", e)
            }
        }
    }

    private var executorService: ExecutorService? = null
    private var udpSocket: DatagramSocket? = null
    private var tcpServerSocket: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        Log.d(TAG, "GaltelorTvCastService created!")

        // 1. Start Foreground Service notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "galtelor_tv_cast"
            val channelName = "Galtelor TV Casting"
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            val notification = Notification.Builder(this, channelId)
                .setContentTitle("Galtelor TV Casting Mode Active")
                .setContentText("Listening for movie cast commands from mobile...")
                .setSmallIcon(android.R.drawable.presence_video_busy)
                .build()

            // The three-argument startForeground overload, which declares the media playback type,
            // exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(1001, notification)
            }
        }

        // 2. Initialize ExecutorService with 4 threads
        executorService = Executors.newFixedThreadPool(4)

        // 3. Spawn UDP Discovery listener
        startUdpDiscoveryListener()

        // 4. Spawn TCP Command listener
        startTcpCommandListener()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it, and that re-runs
        // onCreate, which rebinds both sockets.
        return START_STICKY
    }

    private fun startUdpDiscoveryListener() {
        executorService?.submit {
            try {
                // If the port is already bound, this throws, the task ends in the catch below, and
                // discovery never starts.
                val socket = DatagramSocket(CAST_PORT)
                socket.broadcast = true
                udpSocket = socket

                // The buffer is reused for every packet; packet.length limits decoding to the
                // current datagram, and datagrams longer than 1024 bytes are truncated.
                val buffer = ByteArray(1024)
                Log.d(TAG, "UDP Broadcaster Discovery listening on port $CAST_PORT")

                while (isRunning) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    udpSocket?.receive(packet)
                    // trim() means a trailing newline or spaces after the discovery string still
                    // match.
                    val message = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                    if (message == "DISCOVER_GALTELOR_TV") {
                        val senderIp = packet.address.hostAddress
                        Log.d(TAG, "Discovered by mobile client at IP: $senderIp")

                        val brand = Build.BRAND.replaceFirstChar { it.uppercase(Locale.ROOT) }
                        val model = Build.MODEL
                        // Example: brand "google" and model "Pixel" give "Google Pixel", while
                        // model "Google TV" already contains the brand and is used as is.
                        val deviceName = if (model.contains(brand, ignoreCase = true)) model else "$brand $model"
                        val response = "GALTELOR_TV_RESPONSE|$deviceName|$CAST_PORT|LeanbackTV"
                        val responseBytes = response.toByteArray(Charsets.UTF_8)
                        // The reply goes back to the sender's own address and source port rather
                        // than out as a broadcast.
                        val responsePacket = DatagramPacket(
                            responseBytes,
                            responseBytes.size,
                            packet.address,
                            packet.port
                        )
                        udpSocket?.send(responsePacket)
                    }
                }
            } catch (e: Exception) {
                // Closing the socket in onDestroy makes receive() throw, so this is also the
                // normal way the loop ends.
                Log.e(TAG, "UDP discovery socket interrupted", e)
            }
        }
    }

    private fun startTcpCommandListener() {
        executorService?.submit {
            try {
                tcpServerSocket = ServerSocket(CAST_PORT)
                Log.d(TAG, "TCP Command receiver listening on port $CAST_PORT")

                while (isRunning) {
                    // accept() blocks; closing the server socket in onDestroy makes it throw, and
                    // the catch below ends the loop.
                    val client = tcpServerSocket?.accept() ?: break
                    // Two of the four pool threads are held by the listener loops, so at most two
                    // clients are handled at once and any others wait in the queue.
                    executorService?.submit {
                        handleTcpClient(client)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "TCP socket interrupted", e)
            }
        }
    }

    private fun handleTcpClient(client: Socket) {
        try {
            // A client that never ends its line must not hold a pool thread
            client.soTimeout = 5000
            val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            // Only the first line is read; null means the client closed without sending one, and a
            // read past the 5 s timeout throws and is caught below.
            val payload = reader.readLine() ?: return
            // The payload may carry credentials, so only its size is logged
            Log.d(TAG, "Cast Command Received (${payload.length} chars)")

            // Parse payload
            var jsonPayload: JSONObject? = null
            try {
                // JSONObject throws on any text that is not a JSON object, such as an array or
                // plain words, leaving jsonPayload null.
                jsonPayload = JSONObject(payload)
            } catch (e: Exception) {
                // Not clean JSON
            }

            if (jsonPayload != null) {
                processCastCommand(jsonPayload)
            } else {
                Log.w(TAG, "Could not parse payload as clean JSON (${payload.length} chars)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed handling incoming TCP client", e)
        } finally {
            try {
                // Runs on every path, including the early return when no line was sent.
                client.close()
            } catch (e: Exception) {}
        }
    }

    private fun processCastCommand(json: JSONObject) {
        // A payload without a "command" key counts as "play", so it also opens the activity.
        val command = json.optString("command", "play")

        // Broadcast the raw command JSON
        val intent = Intent("com.galtelor.app.TV_CAST_COMMAND")
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(packageName)
        intent.putExtra("command_json", json.toString())
        sendBroadcast(intent)

        // Bring the app's launch activity to the front with the cast extras
        if (command == "play") {
            try {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP
                    // sends the intent to an existing top instance instead of stacking a new one.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // optString gives an empty string for absent keys, and optInt gives 0 for a
                    // missing or non-numeric position.
                    launchIntent.putExtra("cast_url", json.optString("url"))
                    launchIntent.putExtra("cast_title", json.optString("title"))
                    launchIntent.putExtra("cast_user", json.optString("username"))
                    launchIntent.putExtra("cast_pass", json.optString("password"))
                    launchIntent.putExtra("cast_position", json.optInt("position", 0))
                    startActivity(launchIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start MainActivity from background service", e)
            }
        }
    }

    override fun onDestroy() {
        // Cleared first, so the loops stop once the socket closes below make their blocking calls
        // throw.
        isRunning = false
        try { tcpServerSocket?.close() } catch (e: Exception) {}
        try { udpSocket?.close() } catch (e: Exception) {}
        // shutdownNow interrupts the pool threads and drops client tasks that are still queued.
        executorService?.shutdownNow()
        Log.d(TAG, "GaltelorTvCastService destroyed!")
        super.onDestroy()
    }
}

/*
 * Finds playback targets on the local network and runs a single cast session to one of them.
 * Discovery work runs on IO coroutines. SSDP replies and replies from the TV app's UDP probe are
 * turned into CastTarget entries in discoveredDevices, and the chooser dialog merges these with
 * Google Cast routes from MediaRouter. Picking an entry fills the shared active* fields and
 * dispatches by TargetType to an HTTP, SOAP or raw-socket sender. While activeCastTarget is set,
 * the chooser opens the controller dialog instead, whose buttons reuse the same per-type senders
 * until stopCastingSession clears the state.
 */
package com.galtelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Discovers Cast, Roku, DLNA and Galtelor TV targets, and holds the single active cast session
 * shared by the chooser and controller dialogs.
 */
object GaltelorUniversalCastManager {

    /**
     * Selects the transport for every later action: the chooser icon, how casting starts, and
     * which sender the play, volume and stop buttons use.
     */
    enum class TargetType {
        GOOGLE_CAST,
        ROKU,
        DLNA,
        GALTELOR_TV_APP
    }

    data class CastTarget(
        val id: String,
        val name: String,
        val type: TargetType,
        val typeLabel: String,
        val location: String = "",
        val controlUrl: String = "",
        val routeInfo: MediaRouter.RouteInfo? = null
    )

    /**
     * Shared session state read by both dialogs. A non-null activeCastTarget is what makes
     * showChooserDialog open the controller instead. These four fields are set together in
     * startCastingToTarget and cleared together in stopCastingSession.
     */
    var activeCastTarget: CastTarget? = null
    var activeCastingUrl: String? = null
    var activeCastingTitle: String? = null
    /**
     * Tracks the state the app believes the receiver is in. It is flipped locally by
     * togglePlayPause and is not read back from the device.
     */
    var isPlaying: Boolean = false

    /**
     * Kept so that startDiscovery can tell whether a loop is already running and stopDiscovery can
     * cancel it.
     */
    private var discoveryJob: Job? = null
    /**
     * Main is the default dispatcher, so UI work can run here, and network work switches to IO
     * explicitly. SupervisorJob keeps one failed child coroutine from cancelling the other sends
     * and scans.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * The short 3 s connect and read timeouts bound how long a resolve or command coroutine can
     * hang on an unresponsive LAN device.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // -------- DISCOVERY --------
    
    fun startDiscovery(context: Context) {
        // Prevents a second concurrent discovery loop when this is called again, for example on
        // every screen entry. A finished or cancelled job is not active, so a new loop starts.
        if (discoveryJob?.isActive == true) return
        discoveryJob = scope.launch(Dispatchers.IO) {
            startDiscoveryLoop(context)
        }
    }

    /**
     * Cancels the loop coroutine and clears the handle, so the next startDiscovery launches a
     * fresh one.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
    }

    /**
     * Multicasts three SSDP M-SEARCH requests, then collects unicast replies for about 2.5 s and
     * hands each one to parseAndResolveDevice. It blocks the calling thread for that whole window,
     * so it must be called off the main thread.
     */
    internal fun performSsdpScan() {
        val ssdpSearches = listOf(
            "ssdp:all",
            "roku:ecp",
            "urn:schemas-upnp-org:device:MediaRenderer:1"
        )
        // The standard SSDP multicast group and port that UPnP devices listen on.
        val group = InetAddress.getByName("239.255.255.250")
        val port = 1900

        try {
            // A single unbound socket is used for both sending and receiving, so devices reply to
            // the ephemeral port that the searches came from.
            DatagramSocket().use { socket ->
                socket.soTimeout = 2000
                
                // Each search target draws a different set of responders. A device may answer
                // several of them, which is why later stages deduplicate by location and name.
                for (st in ssdpSearches) {
                    // trimIndent drops the first and last blank lines and keeps the two blank
                    // lines after ST. Joined with CRLF this gives "…ST: roku:ecp\r\n\r\n", and
                    // that empty line ends the header block, as HTTP-over-UDP requires.
                    val message = """
                        M-SEARCH * HTTP/1.1
                        HOST: 239.255.255.250:1900
                        MAN: "ssdp:discover"
                        MX: 2
                        ST: $st
                        
                        
                    """.trimIndent().replace("\n", "\r\n")
                    
                    // The message is ASCII, so its byte length equals its character count.
                    val packet = DatagramPacket(message.toByteArray(), message.toByteArray().size, group, port)
                    socket.send(packet)
                }

                // One buffer is reused for every receive. This is fine because each reply is
                // copied into a String before the next receive overwrites it.
                val buffer = ByteArray(4096)
                val startTime = System.currentTimeMillis()
                
                // The overall deadline is checked only between receives. With a 2000 ms socket
                // timeout, a receive started at 2400 ms can hold the loop until about 4400 ms.
                while (System.currentTimeMillis() - startTime < 2500L) {
                    try {
                        val recvPacket = DatagramPacket(buffer, buffer.size)
                        // When nothing arrives within soTimeout, this throws
                        // SocketTimeoutException, a subclass of InterruptedIOException. That is
                        // caught below so the loop re-checks the deadline instead of ending.
                        socket.receive(recvPacket)
                        // Only the received length is decoded, so leftover bytes from a longer
                        // earlier reply in the shared buffer are ignored.
                        val responseStr = String(recvPacket.data, 0, recvPacket.length)
                        parseAndResolveDevice(responseStr)
                    } catch (e: InterruptedIOException) {
                        // timeout on receiving
                    } catch (e: Exception) {
                        // A malformed reply is logged and skipped, and listening continues.
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pulls LOCATION and ST out of an SSDP reply's headers and starts an async fetch of the device
     * description. This returns at once, so the receive loop is not delayed by HTTP.
     */
    private fun parseAndResolveDevice(response: String) {
        var location: String? = null
        var searchTarget: String? = null

        val lines = response.lines()
        for (line in lines) {
            val key = line.substringBefore(":").trim().uppercase()
            val value = line.substringAfter(":").trim()

            if (key == "LOCATION") {
                location = value
            } else if (key == "ST") {
                searchTarget = value
            }
        }

        // A reply without LOCATION gives nothing to fetch and is dropped. A missing ST is passed
        // on as an empty string.
        if (location == null) return
        val finalLocation = location

        // Avoid duplicate resolution calls
        if (discoveredDevices.any { it.location == finalLocation }) return

        // Only locations that already produced a target are filtered out above. Two replies from
        // the same device that arrive before its resolve finishes can each launch a fetch, and in
        // that case addDiscoveredDevice is what keeps a single entry.
        scope.launch(Dispatchers.IO) {
            resolveDeviceDetails(finalLocation, searchTarget ?: "")
        }
    }

    /**
     * Written from IO coroutines and read on the main thread by the chooser. Copy-on-write makes
     * each iteration or size read a consistent snapshot without locking.
     */
    val discoveredDevices = CopyOnWriteArrayList<CastTarget>()

    /**
     * Fetches the UPnP description at locationUrl and classifies the device. ROKU is checked first
     * and DLNA otherwise, and at most one target is added per call. Any network or parse error is
     * logged, and the device is skipped.
     */
    private fun resolveDeviceDetails(locationUrl: String, searchTarget: String) {
        try {
            val request = Request.Builder().url(locationUrl).get().build()
            // The return inside this inline use block leaves resolveDeviceDetails itself, and use
            // still closes the response.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val responseBody = response.body?.string() ?: ""

                // Any one of three signals is enough: the port in the URL, the word in the
                // description body, or the word in the search target that was echoed back.
                val isRoku = locationUrl.contains(":8060") || responseBody.contains("roku", ignoreCase = true) || searchTarget.contains("roku", ignoreCase = true)
                
                if (isRoku) {
                    // Extract Roku device-info name
                    val uri = URI(locationUrl)
                    // The info URL is rebuilt from the description host on the fixed port, because
                    // the description URL's own path and port may differ.
                    val infoUrl = "${uri.scheme}://${uri.host}:8060/query/device-info"
                    var friendlyName = ""
                    
                    try {
                        val infoRequest = Request.Builder().url(infoUrl).get().build()
                        httpClient.newCall(infoRequest).execute().use { infoResp ->
                            if (infoResp.isSuccessful) {
                                val infoBody = infoResp.body?.string() ?: ""
                                // Name lookup runs from most to least specific: the user-set name,
                                // then the friendly name, then the model. It falls back to the
                                // description's friendlyName and finally to a fixed label, so name
                                // is never empty.
                                friendlyName = parseTag(infoBody, "user-device-name")
                                if (friendlyName.isEmpty()) {
                                    friendlyName = parseTag(infoBody, "friendly-device-name")
                                }
                                if (friendlyName.isEmpty()) {
                                    friendlyName = parseTag(infoBody, "model-name")
                                }
                            }
                        }
                    } catch (e: Exception) { }
                    
                    if (friendlyName.isEmpty()) {
                        friendlyName = parseTag(responseBody, "friendlyName")
                    }
                    if (friendlyName.isEmpty()) {
                        friendlyName = "Roku TV Player"
                    }

                    val target = CastTarget(
                        id = "roku_${URI(locationUrl).host}",
                        name = friendlyName,
                        type = TargetType.ROKU,
                        typeLabel = "Roku Device",
                        location = locationUrl
                    )
                    addDiscoveredDevice(target)
                } else {
                    // Check for UPnP AVTransport (DLNA)
                    if (responseBody.contains("AVTransport") || responseBody.contains("urn:schemas-upnp-org:service:AVTransport:1")) {
                        val friendlyName = parseTag(responseBody, "friendlyName").ifEmpty { "Smart TV" }
                        val controlUrl = parseDlnaControlUrl(responseBody, locationUrl)
                        
                        if (controlUrl.isNotEmpty()) {
                            // Each branch is a case-insensitive substring test on the whole
                            // description, so the first branch that matches wins when a body
                            // mentions several of these terms.
                            val typeLabel = when {
                                responseBody.contains("Samsung", ignoreCase = true) -> "Samsung Smart TV"
                                responseBody.contains("LG", ignoreCase = true) || responseBody.contains("webOS", ignoreCase = true) -> "LG Smart TV"
                                responseBody.contains("Sony", ignoreCase = true) -> "Sony Bravia"
                                responseBody.contains("Vizio", ignoreCase = true) -> "Vizio TV"
                                else -> "Smart Action TV (UPnP/DLNA)"
                            }
                            
                            val target = CastTarget(
                                id = "dlna_${URI(locationUrl).host}",
                                name = friendlyName,
                                type = TargetType.DLNA,
                                typeLabel = typeLabel,
                                location = locationUrl,
                                controlUrl = controlUrl
                            )
                            addDiscoveredDevice(target)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Skips a target whose name equals an existing one, or whose non-empty location equals an
     * existing one. For example, two unnamed DLNA sets that both fall back to "Smart TV" end up as
     * one entry, and the first one found is kept.
     */
    private fun addDiscoveredDevice(target: CastTarget) {
        if (discoveredDevices.any { it.name == target.name || (it.location.isNotEmpty() && it.location == target.location) }) return
        discoveredDevices.add(target)
    }

    /**
     * Returns the trimmed text of the first <tag …>…</tag> element, matched case-insensitively and
     * with any attributes. Returns "" when there is no match. "." does not cross line breaks, so
     * an element whose text spans lines is not found.
     */
    private fun parseTag(xml: String, tag: String): String {
        return try {
            // The tag is inserted into the pattern unescaped. The tags passed in this object
            // contain only letters and hyphens.
            val regex = Regex("<$tag[^>]*>(.*?)</$tag>", RegexOption.IGNORE_CASE)
            val match = regex.find(xml)
            match?.groupValues?.get(1)?.trim() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Finds the controlURL of the AVTransport service and makes it absolute against the
     * description URL. Returns "" when the service or its controlURL is absent, or when the URL
     * cannot be parsed.
     */
    private fun parseDlnaControlUrl(xml: String, location: String): String {
        try {
            val avTransportIndex = xml.indexOf("urn:schemas-upnp-org:service:AVTransport:1")
            if (avTransportIndex == -1) return ""
            
            // Search after the AVTransport service type for its controlURL
            val subStr = xml.substring(avTransportIndex)
            val controlVal = parseTag(subStr, "controlURL")
            if (controlVal.isEmpty()) return ""

            val uri = URI(location)
            val cleanControlVal = controlVal.trim().removePrefix("/")
            // URI.port is -1 when the description URL has no explicit port, and then no ":port" is
            // written.
            val port = if (uri.port != -1) ":${uri.port}" else ""
            return if (cleanControlVal.startsWith("http")) {
                cleanControlVal
            } else {
                "${uri.scheme}://${uri.host}$port/$cleanControlVal"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    // -------- CHOOSER DIALOG --------

    fun showChooserDialog(context: Context, videoUrl: String?, videoTitle: String?, onCastStarted: () -> Unit) {
        // A null title gets a fixed label, and a null URL becomes "", which is still sent to the
        // device as is.
        val finalVideoUrl = videoUrl ?: ""
        val finalVideoTitle = videoTitle ?: "Galtelor Cinema Feature"
        
        // While a session is active the chooser is never built. The user gets the controls for the
        // current target instead.
        if (activeCastTarget != null) {
            showControllerDialog(context)
            return
        }

        val dialog = AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth).create()
        
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels. For example, 24 dp at density 2.0 gives 48 px. The same
        // conversion is repeated for every size below.
        val padding = (24f * density).toInt()
        
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        
        val rootBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 48f
            setColor(Color.parseColor("#EF0A0A0A")) // Luxurious Premium Black
            setStroke(3, Color.parseColor("#C5A059")) // Galtelor Platinum Gold
        }
        root.background = rootBg
        
        val title = TextView(context)
        title.text = "CAST TO DEVICE"
        title.setTextColor(Color.parseColor("#C5A059"))
        title.textSize = 21f
        title.gravity = Gravity.CENTER
        title.typeface = Typeface.DEFAULT_BOLD
        title.setPadding(0, 0, 0, (18f * density).toInt())
        root.addView(title)

        // Scrollable List Container
        val listScroll = ScrollView(context)
        // The list has a fixed 280 dp height so that a long device list scrolls inside the dialog
        // instead of growing it.
        val scrollLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (280f * density).toInt())
        listScroll.layoutParams = scrollLp
        
        val listLayout = LinearLayout(context)
        listLayout.orientation = LinearLayout.VERTICAL
        listLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        
        val allTargets = ArrayList<CastTarget>()
        
        try {
            // Google Cast routes are read fresh on every open rather than stored. If the Cast
            // framework cannot be initialised, the exception is logged and only network-discovered
            // targets are listed.
            val mediaRouter = MediaRouter.getInstance(context)
            val castContext = CastContext.getSharedInstance(context)
            val castSelector = castContext.mergedSelector
            if (castSelector != null) {
                val routes = mediaRouter.routes
                for (route in routes) {
                    // The default route is the phone itself and is left out. Only routes that
                    // match the Cast selector become GOOGLE_CAST targets.
                    if (!route.isDefault && route.matchesSelector(castSelector)) {
                        allTargets.add(CastTarget(
                            id = route.id,
                            name = route.name,
                            type = TargetType.GOOGLE_CAST,
                            typeLabel = "Chromecast / Google Cast",
                            routeInfo = route
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cast routes are added before network devices, so the name filter below keeps the Cast
        // route when both share a name.
        allTargets.addAll(discoveredDevices)

        if (allTargets.isEmpty()) {
            val emptyText = TextView(context)
            emptyText.text = "Searching for playback devices...\nMake sure your Roku, Smart TV, or Chromecast is connected to the same Wi-Fi."
            emptyText.setTextColor(Color.GRAY)
            emptyText.textSize = 14f
            emptyText.gravity = Gravity.CENTER
            emptyText.setPadding(0, (40f * density).toInt(), 0, (40f * density).toInt())
            listLayout.addView(emptyText)
            scope.launch(Dispatchers.IO) {
                showChooserDialogScan(dialog, context, finalVideoUrl, finalVideoTitle, onCastStarted)
            }
        } else {
            val uniqueNames = HashSet<String>()
            val filteredTargets = ArrayList<CastTarget>()
            for (target in allTargets) {
                // HashSet.add returns false for a name already seen, so only the first target with
                // each name is shown.
                if (uniqueNames.add(target.name)) {
                    filteredTargets.add(target)
                }
            }

            for (target in filteredTargets) {
                val itemLayout = LinearLayout(context)
                itemLayout.orientation = LinearLayout.HORIZONTAL
                itemLayout.gravity = Gravity.CENTER_VERTICAL
                itemLayout.setPadding((16f * density).toInt(), (14f * density).toInt(), (16f * density).toInt(), (14f * density).toInt())
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.setMargins(0, (6f * density).toInt(), 0, (6f * density).toInt())
                itemLayout.layoutParams = lp
                
                val itemBg = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 24f
                    setColor(Color.parseColor("#FF151515")) // Charcoal inner card
                    setStroke(1, Color.parseColor("#33C5A059"))
                }
                itemLayout.background = itemBg
                itemLayout.isClickable = true
                itemLayout.isFocusable = true

                val iconView = ImageView(context)
                val resId = when (target.type) {
                    TargetType.GOOGLE_CAST -> android.R.drawable.ic_menu_share
                    TargetType.ROKU -> android.R.drawable.ic_menu_slideshow
                    TargetType.DLNA -> android.R.drawable.ic_menu_gallery
                    TargetType.GALTELOR_TV_APP -> android.R.drawable.ic_media_play
                }
                iconView.setImageResource(resId)
                iconView.setColorFilter(Color.parseColor("#C5A059"))
                val iconLp = LinearLayout.LayoutParams((32f * density).toInt(), (32f * density).toInt())
                iconLp.setMargins(0, 0, (14f * density).toInt(), 0)
                iconView.layoutParams = iconLp
                itemLayout.addView(iconView)

                val textContainer = LinearLayout(context)
                textContainer.orientation = LinearLayout.VERTICAL
                textContainer.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                
                val nameView = TextView(context)
                nameView.text = target.name
                nameView.setTextColor(Color.WHITE)
                nameView.textSize = 16f
                nameView.typeface = Typeface.DEFAULT_BOLD
                textContainer.addView(nameView)
                
                val labelView = TextView(context)
                labelView.text = target.typeLabel
                labelView.setTextColor(Color.GRAY)
                labelView.textSize = 12f
                textContainer.addView(labelView)
                itemLayout.addView(textContainer)

                // Dismisses first, then records and starts the session. onCastStarted runs right
                // after the send is queued, not after the device confirms.
                itemLayout.setOnClickListener {
                    dialog.dismiss()
                    startCastingToTarget(context, target, finalVideoUrl, finalVideoTitle)
                    onCastStarted()
                }
                
                listLayout.addView(itemLayout)
            }
        }

        listScroll.addView(listLayout)
        root.addView(listScroll)
        
        val btnLayout = LinearLayout(context)
        btnLayout.orientation = LinearLayout.HORIZONTAL
        btnLayout.gravity = Gravity.CENTER
        btnLayout.setPadding(0, (16f * density).toInt(), 0, 0)
        
        val closeBtn = Button(context)
        closeBtn.text = "CLOSE"
        closeBtn.setBackgroundColor(Color.TRANSPARENT)
        closeBtn.setTextColor(Color.parseColor("#C5A059"))
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
        btnLayout.addView(closeBtn)
        root.addView(btnLayout)

        dialog.setView(root)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        
        // Reopen the chooser once newly discovered devices show up
        scope.launch(Dispatchers.IO) {
            val knownCount = discoveredDevices.size
            delay(3000L)
            // Dialog state and the rebuild must be handled on the main thread, so the comparison
            // runs there after the IO delay.
            withContext(Dispatchers.Main) {
                if (dialog.isShowing && discoveredDevices.size != knownCount) {
                    dialog.dismiss()
                    showChooserDialog(context, finalVideoUrl, finalVideoTitle, onCastStarted)
                }
            }
        }
    }

    /**
     * Records the session before sending anything, so the controller dialog shows this target even
     * when the send later fails. The send itself is asynchronous for every type except
     * GOOGLE_CAST, whose route selection runs on the calling thread.
     */
    private fun startCastingToTarget(context: Context, target: CastTarget, url: String, title: String) {
        activeCastTarget = target
        activeCastingUrl = url
        activeCastingTitle = title
        isPlaying = true
        
        Toast.makeText(context, "Casting to ${target.name}...", Toast.LENGTH_LONG).show()
        
        when (target.type) {
            TargetType.GOOGLE_CAST -> {
                try {
                    val mediaRouter = MediaRouter.getInstance(context)
                    if (target.routeInfo != null) {
                        // Selecting the route only hands playback to the Cast session. url and
                        // title are not passed on in this branch.
                        mediaRouter.selectRoute(target.routeInfo)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            TargetType.ROKU -> {
                castToRokuNow(context, target, url, title)
            }
            TargetType.DLNA -> {
                castToDlnaNow(context, target, url)
            }
            TargetType.GALTELOR_TV_APP -> {
                castToGaltelorTvNow(context, target, url, title)
            }
        }
    }

    // -------- GALTELOR TV CASTING --------

    internal fun performGaltelorTvScan() {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 1000
                // Without SO_BROADCAST the sends to broadcast addresses below would be rejected.
                socket.broadcast = true
                
                val discoveryMessage = "DISCOVER_GALTELOR_TV".toByteArray()
                
                // Send to standard broadcast address
                try {
                    // The limited broadcast is not forwarded off the local link, so the probe is
                    // also sent to each interface's subnet broadcast below.
                    val broadcastAddr = InetAddress.getByName("255.255.255.255")
                    val sendPacket = DatagramPacket(discoveryMessage, discoveryMessage.size, broadcastAddr, GaltelorTvCastService.CAST_PORT)
                    socket.send(sendPacket)
                } catch (e: Exception) {}

                // Send to subnet broadcast addresses
                try {
                    // A failure on one interface ends the whole loop, because the try covers every
                    // interface, so later interfaces are then skipped.
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces.hasMoreElements()) {
                        val networkInterface = interfaces.nextElement()
                        if (networkInterface.isLoopback || !networkInterface.isUp) continue
                        for (interfaceAddress in networkInterface.interfaceAddresses) {
                            // Broadcast is null for IPv6 addresses and for links without a
                            // broadcast address, so those are skipped.
                            val broadcast = interfaceAddress.broadcast
                            if (broadcast != null) {
                                val sendPacket = DatagramPacket(discoveryMessage, discoveryMessage.size, broadcast, GaltelorTvCastService.CAST_PORT)
                                socket.send(sendPacket)
                            }
                        }
                    }
                } catch (e: Exception) {}

                // Listen for responses
                val buffer = ByteArray(2048)
                val startTime = System.currentTimeMillis()
                // Any receive timeout or error ends listening at once. So listening stops after 1
                // s without a reply, or at the first deadline check past 1.5 s.
                while (System.currentTimeMillis() - startTime < 1500L) {
                    try {
                        val recvPacket = DatagramPacket(buffer, buffer.size)
                        socket.receive(recvPacket)
                        val response = String(recvPacket.data, 0, recvPacket.length).trim()
                        if (response.startsWith("GALTELOR_TV_RESPONSE")) {
                            val parts = response.split("|")
                            // Expected reply: "GALTELOR_TV_RESPONSE|name|port|…", with at least
                            // four fields. Only the name and port are read. A non-numeric port
                            // falls back to CAST_PORT.
                            if (parts.size >= 4) {
                                val name = parts[1]
                                val port = parts[2].toIntOrNull() ?: GaltelorTvCastService.CAST_PORT
                                // The reply's sender address becomes the host, not a value from
                                // the payload. If it has no text form, that reply is skipped.
                                val host = recvPacket.address.hostAddress ?: continue
                                
                                val target = CastTarget(
                                    id = "galtelor_tv_$host",
                                    name = name,
                                    type = TargetType.GALTELOR_TV_APP,
                                    typeLabel = "Galtelor Google TV App",
                                    location = "http://$host:$port",
                                    controlUrl = "$host:$port"
                                )
                                addDiscoveredDevice(target)
                            }
                        }
                    } catch (e: InterruptedIOException) {
                        break
                    } catch (e: Exception) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends one "play" JSON command with the URL and title on a background coroutine. context is
     * not used for this type.
     */
    private fun castToGaltelorTvNow(context: Context, target: CastTarget, videoUrl: String, title: String) {
        scope.launch(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("command", "play")
                put("url", videoUrl)
                put("title", title)
            }
            sendGaltelorTvCommandSync(target, json)
        }
    }

    /**
     * Fire-and-forget wrapper, so that controller button handlers on the main thread never block
     * on the socket.
     */
    private fun sendGaltelorTvCommand(target: CastTarget, json: JSONObject) {
        scope.launch(Dispatchers.IO) {
            sendGaltelorTvCommandSync(target, json)
        }
    }

    /**
     * Opens a new TCP connection for each command and writes one JSON object followed by a
     * newline. Nothing is read back. Connect failures after 3.5 s, like all other errors, are only
     * logged.
     */
    private fun sendGaltelorTvCommandSync(target: CastTarget, json: JSONObject) {
        try {
            // controlUrl is expected to be "host:port" as built by the TV scan, with no colon
            // inside the host. If the port part is missing or not numeric, CAST_PORT is used.
            val parts = target.controlUrl.split(":")
            val host = parts[0]
            val port = parts.getOrNull(1)?.toIntOrNull() ?: GaltelorTvCastService.CAST_PORT
            Socket().use { socket ->
                socket.connect(java.net.InetSocketAddress(host, port), 3500)
                val out = socket.getOutputStream()
                out.write((json.toString() + "\n").toByteArray())
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // -------- ROKU CASTING --------

    private fun castToRokuNow(context: Context, target: CastTarget, videoUrl: String, title: String) {
        // Asks the device to launch the channel at that path with the stream URL and name as query
        // parameters. The response is closed without its status being read.
        scope.launch(Dispatchers.IO) {
            try {
                val host = URI(target.location).host
                // URLEncoder uses form encoding, so spaces become "+" and "&" becomes "%26". This
                // keeps the URL and title from breaking the query string.
                val encodedUrl = URLEncoder.encode(videoUrl, "UTF-8")
                val encodedTitle = URLEncoder.encode(title, "UTF-8")
                val launchUrl = "http://$host:8060/input/15985?t=v&u=$encodedUrl&videoName=$encodedTitle"
                val request = Request.Builder().url(launchUrl).post(ByteArray(0).toRequestBody()).build()
                httpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                e.printStackTrace()
                // The failure toast has to be shown on the main thread, so the coroutine switches
                // back from IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Roku casting failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // -------- DLNA CASTING --------

    private fun castToDlnaNow(context: Context, target: CastTarget, videoUrl: String) {
        // Two SOAP actions, in order: SetAVTransportURI loads the stream, then Play starts it. If
        // the first call throws, Play is never sent.
        scope.launch(Dispatchers.IO) {
            try {
                // The ampersand must be replaced first. Otherwise the "&" inside "&lt;" and the
                // other entities would be escaped again. Example: "a&b<c" becomes "a&amp;b&lt;c".
                val escapedUrl = videoUrl
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                val setUriPayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "<s:Body><u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID><CurrentURI>$escapedUrl</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>" +
                    "</u:SetAVTransportURI></s:Body></s:Envelope>"
                sendDlnaSoapCall(target.controlUrl, "SetAVTransportURI", setUriPayload)
                val playPayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "<s:Body><u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID><Speed>1</Speed>" +
                    "</u:Play></s:Body></s:Envelope>"
                sendDlnaSoapCall(target.controlUrl, "Play", playPayload)
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "DLNA casting failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only transport failures raise IOException here. An HTTP error or SOAP fault response is
     * closed without its status being read, so callers see it as success.
     */
    @Throws(IOException::class)
    private fun sendDlnaSoapCall(controlUrl: String, action: String, xmlPayload: String) {
        val mediaType = "text/xml; charset=\"utf-8\"".toMediaType()
        val body = xmlPayload.toRequestBody(mediaType)
        val req = Request.Builder()
            .url(controlUrl)
            .header("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
            .post(body)
            .build()
        httpClient.newCall(req).execute().use {}
    }

    // -------- CONTROLLER DIALOG --------

    fun showControllerDialog(context: Context) {
        // Returns silently when no session is active. The target is captured once, so the buttons
        // keep acting on it even if the session state changes while the dialog is open.
        val target = activeCastTarget ?: return
        
        val dialog = AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth).create()
        
        val density = context.resources.displayMetrics.density
        val padding = (24f * density).toInt()
        
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding(padding, padding, padding, padding)
        
        val rootBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 48f
            setColor(Color.parseColor("#F50D0D0D"))
            setStroke(3, Color.parseColor("#C5A059")) // Gold Accent
        }
        root.background = rootBg
        
        val title = TextView(context)
        title.text = "NOW CASTING"
        title.setTextColor(Color.parseColor("#C5A059"))
        title.textSize = 21f
        title.typeface = Typeface.DEFAULT_BOLD
        title.gravity = Gravity.CENTER
        title.setPadding(0, 0, 0, (12f * density).toInt())
        root.addView(title)
        
        val targetName = TextView(context)
        targetName.text = target.name
        targetName.setTextColor(Color.WHITE)
        targetName.textSize = 18f
        targetName.typeface = Typeface.DEFAULT_BOLD
        targetName.gravity = Gravity.CENTER
        root.addView(targetName)
        
        val playingSubName = TextView(context)
        playingSubName.text = "Streaming: ${activeCastingTitle ?: "Cinematic Stream"}"
        playingSubName.setTextColor(Color.GRAY)
        playingSubName.textSize = 13f
        playingSubName.gravity = Gravity.CENTER
        playingSubName.setPadding(0, (4f * density).toInt(), 0, (24f * density).toInt())
        root.addView(playingSubName)

        val controlBarLayout = LinearLayout(context)
        controlBarLayout.orientation = LinearLayout.HORIZONTAL
        controlBarLayout.gravity = Gravity.CENTER
        controlBarLayout.setPadding(0, 0, 0, (24f * density).toInt())
        controlBarLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        
        // The label reflects the stored isPlaying flag, not a state queried from the device.
        val playText = if (isPlaying) "PAUSE" else "PLAY"
        
        val volDownBtn = android.widget.ImageButton(context)
        volDownBtn.setImageResource(android.R.drawable.status_bar_item_background)
        volDownBtn.setBackgroundResource(android.R.drawable.ic_media_previous)
        volDownBtn.background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = 16f
            setColor(Color.parseColor("#222222"))
        }
        volDownBtn.setColorFilter(Color.WHITE)
        volDownBtn.setPadding((12f * density).toInt(), (12f * density).toInt(), (12f * density).toInt(), (12f * density).toInt())
        val bDownLp = LinearLayout.LayoutParams((48f * density).toInt(), (48f * density).toInt())
        bDownLp.setMargins((8f * density).toInt(), (8f * density).toInt(), (8f * density).toInt(), (8f * density).toInt())
        volDownBtn.layoutParams = bDownLp
        volDownBtn.setOnClickListener {
            adjustVolume(target, -1)
            Toast.makeText(context, "Volume Down", Toast.LENGTH_SHORT).show()
        }
        
        val volDownTextBtn = Button(context)
        volDownTextBtn.text = "VOL -"
        volDownTextBtn.setTextColor(Color.WHITE)
        volDownTextBtn.setBackgroundColor(Color.parseColor("#222222"))
        val volDLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        volDLp.setMargins((4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt())
        volDownTextBtn.layoutParams = volDLp
        volDownTextBtn.setOnClickListener { adjustVolume(target, -1) }
        controlBarLayout.addView(volDownTextBtn)

        val playTextBtn = Button(context)
        playTextBtn.text = playText
        playTextBtn.setTextColor(Color.BLACK)
        playTextBtn.setBackgroundColor(Color.parseColor("#C5A059"))
        playTextBtn.typeface = Typeface.DEFAULT_BOLD
        val playLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        playLp.setMargins((4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt())
        playTextBtn.layoutParams = playLp
        // Relabels the button from the flag that togglePlayPause has just flipped.
        playTextBtn.setOnClickListener {
            togglePlayPause(target)
            playTextBtn.text = if (isPlaying) "PAUSE" else "PLAY"
        }
        controlBarLayout.addView(playTextBtn)

        val volUpTextBtn = Button(context)
        volUpTextBtn.text = "VOL +"
        volUpTextBtn.setTextColor(Color.WHITE)
        volUpTextBtn.setBackgroundColor(Color.parseColor("#222222"))
        val volULp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        volULp.setMargins((4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt(), (4f * density).toInt())
        volUpTextBtn.layoutParams = volULp
        volUpTextBtn.setOnClickListener { adjustVolume(target, 1) }
        controlBarLayout.addView(volUpTextBtn)

        root.addView(controlBarLayout)

        val stopCastBtn = Button(context)
        stopCastBtn.text = "STOP CASTING"
        stopCastBtn.setTextColor(Color.parseColor("#E53935")) // Alert danger red
        stopCastBtn.setBackgroundColor(Color.parseColor("#1A1A1A"))
        stopCastBtn.typeface = Typeface.DEFAULT_BOLD
        val stopLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        stopLp.setMargins(0, (12f * density).toInt(), 0, 0)
        stopCastBtn.layoutParams = stopLp
        // Ends the session before dismissing, so the shared state is already cleared when the
        // dialog closes.
        stopCastBtn.setOnClickListener {
            stopCastingSession(context, target)
            dialog.dismiss()
        }
        root.addView(stopCastBtn)

        val closeBtn = Button(context)
        closeBtn.text = "DISMISS CONTROLS"
        closeBtn.setTextColor(Color.GRAY)
        closeBtn.setBackgroundColor(Color.TRANSPARENT)
        closeBtn.setOnClickListener { dialog.dismiss() }
        root.addView(closeBtn)

        dialog.setView(root)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Flips the flag first and then picks the command from the new value. For example, going from
     * playing to paused sends "Pause" to DLNA and "pause" to the TV app. ROKU receives the same
     * "Play" key in both directions.
     */
    private fun togglePlayPause(target: CastTarget) {
        isPlaying = !isPlaying
        when (target.type) {
            TargetType.GOOGLE_CAST -> {
            }
            TargetType.ROKU -> {
                sendRokuKeypressNow(target, "Play")
            }
            TargetType.DLNA -> {
                sendDlnaCommandNow(target, if (isPlaying) "Play" else "Pause")
            }
            TargetType.GALTELOR_TV_APP -> {
                val json = JSONObject().apply {
                    put("command", if (isPlaying) "resume" else "pause")
                }
                sendGaltelorTvCommand(target, json)
            }
        }
    }

    /**
     * Only the sign of delta matters for ROKU, where it chooses between two keys. The TV app
     * receives delta itself as "amount".
     */
    private fun adjustVolume(target: CastTarget, delta: Int) {
        when (target.type) {
            TargetType.GOOGLE_CAST -> {}
            TargetType.ROKU -> {
                val key = if (delta > 0) "VolumeUp" else "VolumeDown"
                sendRokuKeypressNow(target, key)
            }
            TargetType.DLNA -> {}
            TargetType.GALTELOR_TV_APP -> {
                val json = JSONObject().apply {
                    put("command", "volume")
                    put("amount", delta)
                }
                sendGaltelorTvCommand(target, json)
            }
        }
    }

    /**
     * Posts an empty body to the keypress path for the given key name. The host is taken from the
     * stored description URL, and errors are only logged.
     */
    private fun sendRokuKeypressNow(target: CastTarget, key: String) {
        scope.launch(Dispatchers.IO) {
            try {
                val host = URI(target.location).host
                val request = Request.Builder()
                    .url("http://$host:8060/keypress/$key")
                    .post(ByteArray(0).toRequestBody())
                    .build()
                httpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The command name is used both as the SOAP element and as the SOAPACTION suffix. For example,
     * "Pause" produces <u:Pause> holding only InstanceID, while "Play" also carries Speed 1.
     */
    private fun sendDlnaCommandNow(target: CastTarget, command: String) {
        scope.launch(Dispatchers.IO) {
            try {
                val speed = if (command == "Play") "<Speed>1</Speed>" else ""
                val payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "<s:Body><u:$command xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID>$speed" +
                    "</u:$command></s:Body></s:Envelope>"
                sendDlnaSoapCall(target.controlUrl, command, payload)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the stop action for the target's type and then clears all session state right away,
     * without waiting for the asynchronous sends. The next chooser open therefore shows the device
     * list again, even if the device never received the stop.
     */
    private fun stopCastingSession(context: Context, target: CastTarget) {
        Toast.makeText(context, "Stopping stream casting...", Toast.LENGTH_SHORT).show()
        when (target.type) {
            TargetType.GOOGLE_CAST -> {
                try {
                    val mediaRouter = MediaRouter.getInstance(context)
                    // Switching back to the phone's default route ends the remote Cast route.
                    mediaRouter.selectRoute(mediaRouter.defaultRoute)
                } catch (e: Exception) {}
            }
            TargetType.ROKU -> {
                sendRokuKeypressNow(target, "Home")
            }
            TargetType.DLNA -> {
                sendDlnaCommandNow(target, "Stop")
            }
            TargetType.GALTELOR_TV_APP -> {
                val json = JSONObject().apply {
                    put("command", "stop")
                }
                sendGaltelorTvCommand(target, json)
            }
        }
        activeCastTarget = null
        activeCastingUrl = null
        activeCastingTitle = null
        isPlaying = false
    }
}

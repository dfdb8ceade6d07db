package com.obtevan.kalaamscar.screen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * PhoneLink — finds the phone running the app's server (saved hosts, WiFi gateways, mDNS)
 * and calls its HTTP API.
 */
class PhoneLink(val context: Context, val onUnreachable: ((String) -> Unit)? = null) {

    /** The phone ended the session (a reply with "bye": true). */
    class Bye : IOException("the phone ended the session")

    val prefs = context.getSharedPreferences("link", Context.MODE_PRIVATE)
    /**
     * Written by use and read by request and getPin, possibly on different threads.
     */
    @Volatile var baseUrl: String? = null
    @Volatile var phoneName: String = ""
    private var unreachableTold: String? = null

    /** Tries candidates in order — chosen host, manually typed IP, last host, WiFi gateways, then mDNS. */
    fun discover(): String? {
        // Insertion order sets probe priority, and a host saved under several keys is probed only
        // once.
        val candidates = LinkedHashSet<String>()
        prefs.getString("chosen", "")?.takeIf { it.isNotEmpty() }?.let { candidates.add(it) }
        prefs.getString("manual", "")?.takeIf { it.isNotEmpty() }?.let { candidates.add(it) }
        prefs.getString("last", "")?.takeIf { it.isNotEmpty() }?.let { candidates.add(it) }
        candidates.addAll(gateways())

        for (host in candidates) {
            if (isThisDevice(host)) continue // never probe our own server
            val base = baseFor(host)
            if (isPhone(base)) { use(base, host); return base }
        }
        for (host in nsdFindAll()) {
            // mDNS results are "ip:port", so they only skip hosts already probed in that same
            // form.
            if (host in candidates || isThisDevice(host)) continue
            if (isPhone(baseFor(host))) { val b = baseFor(host); use(b, host); return b }
        }
        // told once per distinct set of silent hosts, not on every 3 s retry
        val tried = candidates.filterNot { isThisDevice(it) }.joinToString().ifEmpty { "no address to try" }
        if (tried != unreachableTold) { unreachableTold = tried; onUnreachable?.invoke("no phone answered: $tried") }
        return null
    }

    /** Default IPv4 gateways of the WiFi networks */
    fun gateways(): List<String> {
        val out = mutableListOf<String>()
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val props = cm.getLinkProperties(net) ?: continue
                for (route in props.routes) {
                    val gw = route.gateway
                    if (route.isDefaultRoute && gw is Inet4Address && !gw.isAnyLocalAddress) {
                        gw.hostAddress?.let { out.add(it) }
                    }
                }
            }
        } catch (e: Exception) { Log.w("PhoneLink", "Gateway lookup failed", e) }
        // legacy WifiManager path as a fallback for WiFi
        try {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            val gw = wm.dhcpInfo?.gateway ?: 0
            // DhcpInfo packs the gateway little-endian, so the lowest byte is the first octet:
            // 0x0101A8C0 becomes 192.168.1.1. Zero means there is no DHCP gateway.
            if (gw != 0) out.add("${gw and 0xFF}.${gw shr 8 and 0xFF}.${gw shr 16 and 0xFF}.${gw shr 24 and 0xFF}")
        } catch (e: Exception) { Log.w("PhoneLink", "DHCP lookup failed", e) }
        // Both lookups often return the same gateway, so duplicates are dropped here.
        return out.distinct()
    }

    /** True if the server at base answers /ping as this app's phone server */
    fun isPhone(base: String): Boolean = try {
        val reply = JSONObject(fetch("$base/ping", "GET", null, 1500, 2000, pinFor(base)))
        // Any matching probe also overwrites phoneName, even when the host is not then selected.
        if (reply.optString("app") == "kalaamscar") { phoneName = reply.optString("name"); true } else false
    } catch (e: Exception) { false }

    /** All phones answering mDNS */
    fun nsdFindAll(): List<String> {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
        @Suppress("DEPRECATION")
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
        // Without reference counting, the single release in finally drops the lock however often
        // it was acquired. The lock lets WiFi deliver the multicast mDNS replies.
        val lock = wm.createMulticastLock("kalaamscar-scan").apply { setReferenceCounted(false) }
        val found = Collections.synchronizedList(mutableListOf<NsdServiceInfo>())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) { found.add(serviceInfo) }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) { }
            override fun onDiscoveryStarted(serviceType: String) { }
            override fun onDiscoveryStopped(serviceType: String) { }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { }
        }
        val hosts = ArrayList<String>()
        try {
            lock.acquire()
            nsd.discoverServices("_kalaamscar._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            // Discovery runs asynchronously, so this gives a fixed three-second window to collect
            // finds.
            Thread.sleep(3000)
            // A snapshot is taken because the listener may still add finds during resolving.
            // Resolves run one at a time, and each waits at most two seconds.
            for (info in found.toList()) {
                val latch = CountDownLatch(1)
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { latch.countDown() }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        serviceInfo.host?.hostAddress?.let { hosts.add("$it:${serviceInfo.port}") }
                        latch.countDown()
                    }
                })
                latch.await(2, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
        } finally {
            // Stopping can throw if discovery never started. The lock is still released after it.
            try { nsd.stopServiceDiscovery(listener) } catch (e: Exception) { }
            lock.release()
        }
        return hosts.distinct()
    }

    /** Probes every candidate host */
    data class Found(val host: String, val name: String)
    fun scan(): ArrayList<Found> {
        val candidates = LinkedHashSet<String>()
        candidates.addAll(gateways()) // gateway IPs first
        candidates.addAll(nsdFindAll()) // then mDNS finds
        val seen = ArrayList<Found>()
        for (host in candidates) {
            if (isThisDevice(host)) continue
            try {
                val reply = JSONObject(fetch("${baseFor(host)}/ping", "GET", null, 1500, 2000, pinFor(baseFor(host))))
                if (reply.optString("app") != "kalaamscar") continue
                // Entries are compared by IP with the port ignored, so the first entry found is
                // kept and gateway addresses win over mDNS ones.
                val dup = seen.any {it.host.substringBefore(':') == host.substringBefore(':') } // same host already listed
                // If the phone reports no name, its IP is shown instead.
                if (!dup) seen.add(Found(host, reply.optString("name").ifEmpty { host.substringBefore(':') }))
            } catch (e: Exception) { }  // not a phone
        }
        Log.i("PhoneLink", "Scan: ${candidates.size} addresses, ${seen.size} phones: " +
                seen.joinToString { "${it.name}@${it.host}" })
        return seen
    }

    /** PIN saved for the host of base */
    fun pinFor(base: String): String = hostKey(base)?.let { prefs.getString("pin@$it", null) }
        ?: prefs.getString("pin", "") ?: ""   // fall back to the global PIN

    /** The PIN saved for the current phone; setting it saves the phone PIN */
    var pin: String
        get() {
            // A PIN saved for this host takes priority over the global one.
            val host = hostKey(baseUrl)
            return (host?.let { prefs.getString("pin@$it", null) }
                ?: prefs.getString("pin", "") ?: "")
        }
        set(value) {
        // The PIN is saved globally and also under the current host. If no phone is selected, the
        // "last" host is used instead.
        prefs.edit().putString("pin", value.trim()).also { e ->
            (hostKey(baseUrl) ?: prefs.getString("last", "")?.takeIf { it.isNotEmpty() }?.let { hostKey(baseFor(it)) })
                ?.let { e.putString("pin@$it", value.trim()) }
        }.apply()
    }

    /** Selects the phone at base, storing host as the "last" host */
    fun use(base: String, host: String) { prefs.edit().putString("last", host).apply(); baseUrl = base; unreachableTold = null
        Log.i("PhoneLink", "Phone found at $base") }

    /** POST a JSON body to the phone */
    fun post(path: String, body: JSONObject, readTimeout: Int = 10000): JSONObject? {
        // An empty answer is no reply; one that is not JSON throws.
        val reply = request("POST", path, body.toString(), readTimeout).ifBlank { return null }
        return JSONObject(reply).also { if (it.optBoolean("bye")) throw Bye() }
    }

    /** Takes the phone's address and PIN from pasted text, e.g. "http://192.168.43.1:8765 PIN 1234". */
    fun pairFromText(text: String) {
        val host = Regex("""(\d{1,3}\.){3}\d{1,3}(:\d{1,5})?""").find(text) ?: return
        // the PIN is a group of 4 to 8 digits outside the address
        val pin = Regex("""(?<![\d.:])\d{4,8}(?![\d.])""").find(text.removeRange(host.range))?.value
        prefs.edit().putString("chosen", host.value).also { e ->
            if (pin != null) e.putString("pin", pin).putString("pin@${hostKey(host.value)}", pin)
        }.apply()
        // the poll loop rediscovers, trying the chosen host first
        baseUrl = null
    }

    /** Sends a request to the found phone with its PIN */
    fun request(method: String, path: String, body: String?, readTimeout: Int): String {
        // Fails before any network call until discover or use has set a phone.
        val base = baseUrl ?: throw IOException("Phone not found")
        return fetch("$base$path", method, body, 3000, readTimeout, pin)
    }

    companion object {
        /** http://host:port base URL (trailing slashes dropped, port 8765 if none given) */
        @JvmStatic
        fun baseFor(address: String): String {
            val hostPort = address.removePrefix("http://").trimEnd('/')
            return if (':' in hostPort) "http://$hostPort" else "http://$hostPort:8765"
        }

        /** Host part of an address without scheme, path and port; null if empty */
        @JvmStatic
        fun hostKey(address: String?): String? {
            if (address != null) {
                val host = address.removePrefix("http://").substringBefore('/').substringBeforeLast(':')
                if (host.isNotEmpty()) return host
            }
            return null
        }

        /** True if the address is a loopback or one of this device's own addresses */
        @JvmStatic
        fun isThisDevice(address: String): Boolean {
            try {
                val addr = InetAddress.getByName(
                    address.removePrefix("http://").substringBefore('/').substringBeforeLast(':').trim('[', ']'))
                // A non-null interface means the address is bound on this device. Unresolvable
                // input yields false.
                return addr.isLoopbackAddress || NetworkInterface.getByInetAddress(addr) != null
            } catch (e: Exception) { }
            return false
        }
    }
}

/**
 * One HTTP call to the phone: a JSON body when given, X-Pin when the PIN is set. The reply text is
 * returned; a non-2xx answer throws with the phone's "error" text (or the body) and the status.
 */
fun fetch(url: String, method: String, body: String?, connectMs: Int, readMs: Int, pin: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = connectMs
        conn.readTimeout = readMs
        conn.requestMethod = method
        if (pin.isNotEmpty()) conn.setRequestProperty("X-Pin", pin)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            val why = try { JSONObject(text).optString("error") } catch (e: Exception) { "" }.ifBlank { text.trim().take(200) }
            throw IOException("HTTP $code ${conn.responseMessage ?: ""}: $why".replace("  ", " "))
        }
        return text
    } finally {
        conn.disconnect()
    }
}

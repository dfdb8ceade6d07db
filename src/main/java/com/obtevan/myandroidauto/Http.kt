package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedHashMap

import kotlin.io.readBytes

/** Reads bytes from a URL, throwing on failure. */
object Http {
  fun fetchBytes(url: String): ByteArray {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10000; readTimeout = 15000
      setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://carapp.example)")
    }
    try {
      // Any non-2xx status throws, with the code and the URL in the message.
      if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode} for $url")
      return conn.inputStream.use { it.readBytes() }
    } finally { conn.disconnect() }
  }

  // ---- Per-provider etiquette: cache + spacing. Only providers listed in
  //      spacingMs are touched — everything else goes straight through.
  private val spacingMs = linkedMapOf(
    "nominatim.openstreetmap.org" to 1100L,
    "photon.komoot.io" to 500L)

  private val lastAsked = HashMap<String, Long>()
  /**
   * Access order is true, so each read moves an entry to the end, and the least recently used
   * entry goes once there are more than 64.
   */
  private val searchCache = object : LinkedHashMap<String, Pair<Long, ByteArray>>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ByteArray>>?) = size > 64
  }

  /** [fetchBytes] with etiquette: cached answers for 30 minutes, and a
   *  minimum gap per provider between real requests (the gap sleeps on
   *  the calling thread). */
  fun getBytes(url: String): ByteArray {
    val host = spacingMs.keys.firstOrNull { url.startsWith("https://$it/") } ?: return fetchBytes(url)
    synchronized(searchCache) {
      val c = searchCache[url]
      if (c != null && System.currentTimeMillis() - c.first < 30 * 60 * 1000L) return c.second
    }
    waitTurn(host)
    // Only successful bodies are stored, so a failure is retried on the next call.
    return fetchBytes(url).also { b -> synchronized(searchCache) { searchCache[url] = System.currentTimeMillis() to b } }
  }

  private fun waitTurn(host: String) {
    val gap = spacingMs[host] ?: return
    // The sleep holds the lock, so spaced callers queue one after another. Example: last ask at
    // 1000, gap 1100, now 1500 gives a 600 ms sleep.
    synchronized(lastAsked) {
      val due = (lastAsked[host] ?: 0L) + gap
      val wait = due - System.currentTimeMillis()
      if (wait > 0) Thread.sleep(wait)
      lastAsked[host] = System.currentTimeMillis()
    }
  }
}

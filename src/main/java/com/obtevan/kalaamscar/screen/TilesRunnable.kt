/*
 * Fetches YouTube entries from the service and lists them in a panel, and adds media items to a
 * session's player. TilesFetchRunnable turns any request failure into a null list and always hands
 * it to TilesRunnable on the UI thread. TilesRunnable adds one row per YouTube id or, if there are
 * none, closes the panel or hides just the YouTube section, depending on requestType.
 */
package com.obtevan.kalaamscar.screen

import android.util.SparseBooleanArray
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionImpl
import androidx.media3.session.MediaSessionLegacyStub

import com.google.common.base.Splitter
import com.mycarconnect.car.sideload.R

import org.json.JSONArray

class TilesRunnable(private val list: JSONArray?, private val activity: CarActivity, private val panel: LinearLayout, private val requestType: Int) : Runnable {
  /**
   * Stops if the panel was closed while the request ran. An id "yt|abc|x" yields video id "abc"; a
   * blank title or the title "YouTube" puts youtu.be/abc in the title and leaves the second line
   * empty. Ids without the "yt|" prefix are skipped.
   */
  override fun run() { if (activity.tilesPanel.visibility != View.VISIBLE) return; panel.removeAllViews(); var count = 0; if (list != null) { for (i in 0 until list.length()) { val o = list.getJSONObject(i); val id = o.optString("id"); if (id.startsWith("yt|")) { val videoId = id.removePrefix("yt|").substringBefore('|'); val titled = o.optString("title").ifBlank { null }?.takeIf { it != "YouTube" }; panel.addView(activity.ytRow(titled ?: "youtu.be/$videoId", if (titled != null) "youtu.be/$videoId" else "", id)); count++ } } }
      if (count==0) { if (requestType == 0) { activity.tilesPanel.visibility = View.GONE; Toast.makeText(activity, R.string.no_tiles, Toast.LENGTH_LONG).show() } else { activity.findViewById<View>(R.id.ytLabel).visibility = View.GONE; activity.findViewById<View>(R.id.ytScroll).visibility = View.GONE } } }
}
// Loads the YouTube entries off the UI thread, then fills the panel on it
class TilesFetchRunnable(private val service: ScreenService, private val activity: CarActivity, private val panel: LinearLayout, private val takeFirst: Int) : Runnable {
  /**
   * Any exception leaves array null, which is handled like an empty list.
   */
  override fun run() { var array: JSONArray? = null; try { array = JSONArray(service.link.request("GET", "/browse?parent=youtube", null, 5000)) } catch (_: Exception) {}; activity.runOnUiThread(TilesRunnable(array, activity, panel, takeFirst)) }
}
class AddMediaItemsRunnable(private val splitter: Splitter, private val splitterPos: Int, private val children: List<MediaItem>, private val controller: MediaSession.ControllerInfo) : Runnable {
  override fun run() {
    val player = splitter.strategy as MediaSessionLegacyStub
    // A splitterPos of -1 appends the children; any other value inserts them at that index.
    if (splitterPos==-1) player.sessionImpl.playerWrapper.addMediaItems(children) else player.sessionImpl.playerWrapper.addMediaItems(splitterPos, children)
    val sessionImpl: MediaSessionImpl = player.sessionImpl
    SparseBooleanArray().append(20, true)
    Player.Commands.EMPTY
    sessionImpl.onPlayerInteractionFinishedOnHandler(controller)
  }
}

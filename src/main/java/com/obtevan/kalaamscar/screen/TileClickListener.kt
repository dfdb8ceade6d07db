/*
 * A tile tap sends {"action":"tile","value":tile} to /cmd through the service, then cancels the
 * pending auto-hide and closes the tiles panel at once.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

import org.json.JSONObject

class TileClickListener(private val service: ScreenService, private val tile: Int, private val activity: CarActivity) : View.OnClickListener {
  override fun onClick(v: View) { service.send("/cmd", JSONObject().put("action","tile").put("value", tile)); activity.handler.removeCallbacks(activity.hideTiles); activity.tilesPanel.visibility = View.GONE }
}

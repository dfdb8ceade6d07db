/*
 * Runs in two stages through one Runnable type: a kind-0 instance, built with the service, makes
 * the blocking request and posts a kind-2 instance carrying the parsed listing to the UI thread,
 * which rebuilds the row. The two public constructors pick the kind and pack their arguments into
 * the shared first, second and third slots, so run casts those slots back according to kind.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.mycarconnect.car.sideload.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills the home screen's YouTube tiles row. The listing is fetched from the
 * phone's /browse endpoint off the main thread, then the rows are built on
 * the UI thread.
 */
class CarActivityTilesLoader private constructor (private val kind: Int, private val first: Any?, private val second: Any?, private val third: Any?, private val index: Int) : Runnable {
    /**
     * The service sits in first and the row in third, and index is passed on unchanged to the
     * kind-2 instance.
     */
    constructor(service: ScreenService, activity: CarActivity, row: LinearLayout, index: Int) : this(0, service, activity, row, index)
    constructor(activity: CarActivity, row: LinearLayout, listing: JSONArray?, index: Int)
            : this(2, listing, activity, row, index)
    override fun run() {
        when (kind) {
            0 -> {
                val service = first as ScreenService
                val activity = (second as CarActivity)
                // A failed request or unparsable reply leaves the listing empty.
                val listing = try {
                    // This is a blocking request, so this instance must not run on the UI thread.
                    val json = service.link.request("GET", "/browse?parent=youtube", null, 5000)
                    JSONArray(json)
                } catch (e: Exception) {
                    null
                }
                val row = third as LinearLayout
                activity.runOnUiThread(CarActivityTilesLoader(activity, row, listing, index))
            }
            2 -> {
                val activity = second as CarActivity
                val panel = activity.tilesPanel
                // If the panel was hidden in the meantime, the row is left as it was and nothing
                // else happens.
                if (panel.visibility == View.VISIBLE) {
                    val row = (third as LinearLayout).apply { removeAllViews() }
                    var shown = 0
                    val listing: JSONArray? = first as JSONArray?
                    var res: JSONObject?
                    var id: String?
                    var tag: String?
                    var title : String?
                    if (listing != null) {
                        val len = listing.length()
                        var i = 0
                        while (i < len) {
                            res = listing.getJSONObject(i)
                            id = res.optString("id")
                            // Only ids prefixed with yt| become tiles. For yt|abc|x the url
                            // becomes youtu.be/abc.
                            if (id.startsWith("yt|")) {
                                var url = id.removePrefix("yt|")
                                url = "youtu.be/${url.substringBefore('|')}"
                                tag = res.optString("title")
                                // A blank title or the generic YouTube is dropped, so that tile
                                // shows the url as its title with an empty second argument;
                                // otherwise the title is shown and the url is passed as the second
                                // argument.
                                if (tag.isNullOrBlank() || tag == "YouTube") tag = null
                                title = tag ?: url
                                row.addView(activity.ytRow(title, if (tag == null) "" else url, id))
                                shown++
                            }
                            i++
                        }
                    }
                    // No YouTube tiles: index 0 hides the whole panel, otherwise only the YouTube row.
                    if (shown == 0) {
                        if (index == 0) {
                            // Hiding tilesPanel also makes later kind-2 runs skip the row, through
                            // the visibility check above.
                            activity.tilesPanel.visibility = View.GONE
                            Toast.makeText(activity, com.mycarconnect.car.sideload.R.string.no_tiles, Toast.LENGTH_LONG).show()
                        } else {
                            activity.findViewById<View>(com.mycarconnect.car.sideload.R.id.ytLabel).visibility = View.GONE
                            val ytScroll = activity.findViewById<View>(com.mycarconnect.car.sideload.R.id.ytScroll)
                            ytScroll.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}

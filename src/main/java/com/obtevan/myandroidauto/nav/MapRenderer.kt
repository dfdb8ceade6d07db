package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.mycarconnect.car.sideload.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Draws the map: the tiles, the route, the location and destination markers, and the attribution.
 */
internal class MapRenderer(context: Context, listener: () -> Unit, val onTileLoaded: () -> Unit) {
    val tiles = TileCache(context, { onTileLoaded() }, listener)
    internal var center = LatLng(0.0, 0.0)
    internal var zoom = 15
    internal var anchorY = 0.5f
    internal var width = 0
    internal var height = 0
    internal var rotation = 0f
    internal var scale = 1f
    var bearing: Float? = null
    var location: LatLng? = null
    var destination: LatLng? = null
    var night = false
    var visibleArea: Rect? = null
    val routeParts: List<List<LatLng>> = emptyList()
    val alternatives = routeParts
        get() = field

    val routeOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1A4D8F.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 14f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * The copy keeps the outline's stroke style, join and cap. 8 px inside 14 leaves 3 px of
     * outline on each side when drawn over it.
     */
    val routeLine = Paint(routeOutline).apply {
        color = 0xFF4A90E2.toInt()
        strokeWidth = 8f
    }

    val locationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E88E5.toInt() }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    val destinationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD32F2F.toInt() }
    val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF333333.toInt(); textSize = 22f }
    /**
     * Alpha 0xB3 (179 of 255) keeps the map partly visible beneath the text.
     */
    val attributionBackground = Paint().apply { color = 0xB3FFFFFF.toInt() }

    val attribution = context.getString(R.string.map_attribution)

    internal var routeXs = DoubleArray(0)
    internal var routeYs = DoubleArray(0)
    internal var routeZoom = -1
    internal var lines = FloatArray(256)
    var route: List<LatLng>? = null
    var routeFor: List<LatLng>? = null
    val path = Path()
    val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val tileSrc = Rect()
    val tileDst = RectF()

    /** Outline and line of the alternative routes. */
    val alternativeOutline = Paint(routeOutline).apply {
        color = 0xFF6B7A88.toInt()
        strokeWidth = 12f
    }
    /**
     * 7 px inside the 12 px alternative outline leaves 2.5 px on each side.
     */
    val alternativeLine = Paint(routeOutline).apply {
        color = 0xFFAEB9C4.toInt()
        strokeWidth = 7f
    }

    fun drawAttribution(canvas: Canvas, box: Rect) {
        // Both colours are set on every call, so a change to night shows on the next draw.
        attributionText.setColor(if (night) 0xFFCCCCCC.toInt() else 0xFF333333.toInt())
        attributionBackground.color = if (night) 0xB3000000.toInt() else 0xB3FFFFFF.toInt()
        // This local width is the text width in pixels and hides the view width.
        val width = attributionText.measureText(attribution)
        val end = box.left + 12f
        val baseline = box.bottom - 12f
        // Padding is 6 px on each side. With box.bottom 480 and text size 22, the box spans y 442
        // to 474.
        canvas.drawRect(
            end - 6f,
            baseline - attributionText.textSize - 4f,
            end + width + 6f,
            baseline + 6f,
            attributionBackground
        )
        canvas.drawText(attribution, end, baseline, attributionText)
    }

    companion object {
        /** Outline and line colours, as pairs, for the parts of a route. */
        val PART_COLOURS = listOf(
            0xFF1A4D8F.toInt() to 0xFF4A90E2.toInt(),
            0xFF8F4A00.toInt() to 0xFFFF9800.toInt(),
            0xFF1B5E20.toInt() to 0xFF4CAF50.toInt(),
            0xFF4A148C.toInt() to 0xFFAB47BC.toInt(),
            0xFF880E4F.toInt() to 0xFFF06292.toInt(),
            0xFF006064.toInt() to 0xFF26C6DA.toInt(),
            0xFF7F6000.toInt() to 0xFFFFD54F.toInt(),
        )
        /**
         * originX is the screen x of longitude -180; only the zoom is read from surfaceView.
         */
        fun sxOf(surfaceView: MapRenderer, originX: Double, location: LatLng): Float {
            // The world is 256 * 2^zoom pixels wide. At zoom 0, longitude 0 lands 128 px right of
            // originX.
            val worldSize = 256.0 * 2.0.pow(surfaceView.zoom)
            return (originX + worldSize * ((location.lon + 180.0) / 360.0)).toFloat()
        }
        fun syOf(surfaceView: MapRenderer, originY: Double, location: LatLng): Float {
            // Web Mercator squares the world at about ±85.0511; nearer the poles tan and ln grow
            // without bound.
            val latitudeClamp = location.lat.coerceIn(-85.0511, 85.0511)
            // 0 at the north limit, 0.5 at the equator (ln(0 + 1) = 0), 1 at the south limit.
            val fraction = 0.5 * (1.0 - ln(tan(Math.toRadians(latitudeClamp)) + 1.0 / cos(Math.toRadians(latitudeClamp))) / PI)
            val worldSize = 256.0 * 2.0.pow(surfaceView.zoom)
            return (originY + worldSize * fraction).toFloat()
        }
    }
}

package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.mycarconnect.car.sideload.R
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Draws the map: the tiles, the route, the location and destination markers, and the attribution.
 */
internal class MapRenderer(context: Context, onTileFailed: () -> Unit, val onTileLoaded: () -> Unit) {
    val tiles = TileCache(context, { onTileLoaded() }, onTileFailed)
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
    var routeParts: List<List<LatLng>> = emptyList()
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

    /** World pixel x (0 at longitude -180) and y (0 at the north limit) at the current zoom. */
    fun worldX(lon: Double) = 256.0 * 2.0.pow(zoom) * ((lon + 180.0) / 360.0)
    fun worldY(lat: Double): Double {
        val l = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return 256.0 * 2.0.pow(zoom) * 0.5 * (1.0 - ln(tan(l) + 1.0 / cos(l)) / PI)
    }
    /** The position at world pixel (x, y), the inverse of [worldX]/[worldY]. */
    fun latLngAt(x: Double, y: Double): LatLng {
        val world = 256.0 * 2.0.pow(zoom)
        return LatLng(Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / world)))), x / world * 360.0 - 180.0)
    }

    /** Moves the centre so the map follows a drag of (dx, dy) screen pixels. */
    fun pan(dx: Float, dy: Float) {
        // The screen step turned back by the map rotation and shrunk by the scale, in world pixels.
        val a = Math.toRadians(rotation.toDouble())
        val wx = (dx * cos(a) - dy * sin(a)) / scale
        val wy = (dx * sin(a) + dy * cos(a)) / scale
        val world = 256.0 * 2.0.pow(zoom)
        center = latLngAt((worldX(center.lon) - wx).mod(world), (worldY(center.lat) - wy).coerceIn(0.0, world))
    }

    /**
     * Draws the map: [center] lands mid-width at [anchorY] of the visible area, the map turned by
     * [rotation] (the heading at the top) and scaled by [scale] about it.
     */
    fun draw(canvas: Canvas) {
        val box = visibleArea ?: Rect(0, 0, width, height)
        val ax = box.exactCenterX()
        val ay = box.top + box.height() * anchorY
        val cx = worldX(center.lon)
        val cy = worldY(center.lat)
        // Half the diagonal from the anchor to the farthest corner: what any rotation can show.
        val reach = hypot(max(ax, width - ax).toDouble(), max(ay, height - ay).toDouble()) / scale
        canvas.drawColor(if (night) 0xFF1C1F24.toInt() else 0xFFE8E4DC.toInt())
        canvas.save()
        canvas.translate(ax, ay)
        canvas.rotate(-rotation)
        canvas.scale(scale, scale)
        drawTiles(canvas, cx, cy, reach)
        // Alternatives under the route, each as one path.
        for (alt in alternatives) {
            if (alt.size < 2) continue
            path.reset()
            alt.forEachIndexed { i, p ->
                val x = sxOf(this, -cx, p); val y = syOf(this, -cy, p)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, alternativeOutline)
            canvas.drawPath(path, alternativeLine)
        }
        drawRoute(canvas, cx, cy, reach)
        val s = 1f / scale
        destination?.let { d ->
            val x = sxOf(this, -cx, d); val y = syOf(this, -cy, d)
            canvas.drawCircle(x, y, 11f * s, destinationFill)
            canvas.drawCircle(x, y, 11f * s, ring)
        }
        location?.let { l ->
            val x = sxOf(this, -cx, l); val y = syOf(this, -cy, l)
            bearing?.let { b ->
                // A pointer just outside the dot, turned to the bearing (clockwise from north).
                canvas.save()
                canvas.translate(x, y)
                canvas.rotate(b)
                path.reset()
                path.moveTo(0f, -26f * s); path.lineTo(10f * s, -10f * s); path.lineTo(-10f * s, -10f * s); path.close()
                canvas.drawPath(path, locationFill)
                canvas.restore()
            }
            canvas.drawCircle(x, y, 13f * s, locationFill)
            canvas.drawCircle(x, y, 13f * s, ring)
        }
        canvas.restore()
        drawAttribution(canvas, box)
    }

    /** The tiles covering [reach] around (cx, cy); a missing one borrows a part of a lower zoom's tile held in memory. */
    fun drawTiles(canvas: Canvas, cx: Double, cy: Double, reach: Double) {
        val n = 1 shl zoom
        val y0 = max(0, floor((cy - reach) / 256).toInt())
        val y1 = min(n - 1, floor((cy + reach) / 256).toInt())
        for (ty in y0..y1) for (tx in floor((cx - reach) / 256).toInt()..floor((cx + reach) / 256).toInt()) {
            // Longitude wraps round; latitude ends at the world's edges.
            val x = tx.mod(n)
            val left = (tx * 256.0 - cx).toFloat()
            val top = (ty * 256.0 - cy).toFloat()
            tileDst.set(left, top, left + 256f, top + 256f)
            val tile = tiles.get(zoom, x, ty)
            if (tile != null) { canvas.drawBitmap(tile, null, tileDst, tilePaint); continue }
            for (d in 1..min(4, zoom)) {
                val parent = tiles.cached(zoom - d, x shr d, ty shr d) ?: continue
                val part = parent.width shr d
                val px = (x and ((1 shl d) - 1)) * part
                val py = (ty and ((1 shl d) - 1)) * part
                tileSrc.set(px, py, px + part, py + part)
                canvas.drawBitmap(parent, tileSrc, tileDst, tilePaint)
                break
            }
        }
    }

    /** The route parts, outline then line, each in its [PART_COLOURS] pair; projected once per route and zoom. */
    fun drawRoute(canvas: Canvas, cx: Double, cy: Double, reach: Double) {
        if (routeFor !== route || routeZoom != zoom) {
            val all = routeParts.flatten()
            routeXs = DoubleArray(all.size) { worldX(all[it].lon) }
            routeYs = DoubleArray(all.size) { worldY(all[it].lat) }
            routeFor = route
            routeZoom = zoom
        }
        var start = 0
        routeParts.forEachIndexed { i, part ->
            val (outline, line) = PART_COLOURS[i % PART_COLOURS.size]
            routeOutline.color = outline
            routeLine.color = line
            segments(canvas, start, start + part.size, cx, cy, reach, routeOutline)
            segments(canvas, start, start + part.size, cx, cy, reach, routeLine)
            start += part.size
        }
    }

    /** Points [from] until [until] of the projected route as line segments, batched through [lines]; segments out of [reach] are skipped. */
    fun segments(canvas: Canvas, from: Int, until: Int, cx: Double, cy: Double, reach: Double, paint: Paint) {
        var n = 0
        for (i in from until until - 1) {
            val x0 = routeXs[i] - cx; val y0 = routeYs[i] - cy
            val x1 = routeXs[i + 1] - cx; val y1 = routeYs[i + 1] - cy
            if (max(x0, x1) < -reach || min(x0, x1) > reach || max(y0, y1) < -reach || min(y0, y1) > reach) continue
            lines[n++] = x0.toFloat(); lines[n++] = y0.toFloat(); lines[n++] = x1.toFloat(); lines[n++] = y1.toFloat()
            if (n == lines.size) { canvas.drawLines(lines, 0, n, paint); n = 0 }
        }
        if (n > 0) canvas.drawLines(lines, 0, n, paint)
    }

    fun drawAttribution(canvas: Canvas, box: Rect) {
        // Both colours are set on every call, so a change to night shows on the next draw.
        attributionText.setColor(if (night) 0xFFCCCCCC.toInt() else 0xFF333333.toInt())
        attributionBackground.color = if (night) 0xB3000000.toInt() else 0xB3FFFFFF.toInt()
        // This local width is the text width in pixels and hides the view width.
        val width = attributionText.measureText(attribution)
        val left = box.left + 12f
        val baseline = box.bottom - 12f
        // Padding is 6 px on each side. With box.bottom 480 and text size 22, the box spans y 442
        // to 474.
        canvas.drawRect(
            left - 6f,
            baseline - attributionText.textSize - 4f,
            left + width + 6f,
            baseline + 6f,
            attributionBackground
        )
        canvas.drawText(attribution, left, baseline, attributionText)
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
         * originX is the screen x of longitude -180; only the zoom is read from renderer.
         */
        fun sxOf(renderer: MapRenderer, originX: Double, location: LatLng): Float {
            // The world is 256 * 2^zoom pixels wide. At zoom 0, longitude 0 lands 128 px right of
            // originX.
            val worldSize = 256.0 * 2.0.pow(renderer.zoom)
            return (originX + worldSize * ((location.lon + 180.0) / 360.0)).toFloat()
        }
        fun syOf(renderer: MapRenderer, originY: Double, location: LatLng): Float {
            // Web Mercator squares the world at about ±85.0511; nearer the poles tan and ln grow
            // without bound.
            val latitudeClamp = location.lat.coerceIn(-85.0511, 85.0511)
            // 0 at the north limit, 0.5 at the equator (ln(0 + 1) = 0), 1 at the south limit.
            val fraction = 0.5 * (1.0 - ln(tan(Math.toRadians(latitudeClamp)) + 1.0 / cos(Math.toRadians(latitudeClamp))) / PI)
            val worldSize = 256.0 * 2.0.pow(renderer.zoom)
            return (originY + worldSize * fraction).toFloat()
        }
    }
}

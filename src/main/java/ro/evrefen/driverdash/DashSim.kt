package ro.evrefen.driverdash

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.util.Calendar
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin

/**
 * Map-mode dashboard simulation.
 *
 *   - Orthogonal street grid with blocks + buildings (hash-based tones).
 *   - Random-walk polyline route; the current segment is advanced with a
 *     smoothed speed that slows down before corners.
 *   - Route line drawn over the grid in three passes (glow / halo / core).
 *   - World rotates so the route direction is always up:
 *       rot = -atan2(dy, dx) - PI/2
 *   - Nose-up arrow for the car, with a faint halo behind it.
 *
 * The host calls `step(dt, liveKmh)` then `draw(canvas, w, h)`.
 */
class DashSim {

    // ── State publish — host reads this after each step ──────────────────
    data class Snapshot(
        val speed: Int,
        val limit: Int,
        val over: Boolean,
        val manIcon: String,
        val manRoad: String,
        val manDist: String,
        val eta: String,
        val remain: String,
        val arrive: String,
        val heading: String
    )

    // Mutable UI state, refreshed by step()
    class Ui {
        var speed = 0
        var limit = 50
        var over = false
        var manIcon = "↑"
        var manRoad = "—"
        var manDist = "—"
        var eta = "—"
        var remain = "—"
        var arrive = "—"
        var heading = "N"
    }

    val ui = Ui()
    var rev = 0
        private set

    fun snapshot(): Snapshot = Snapshot(
        speed = ui.speed, limit = ui.limit, over = ui.over,
        manIcon = ui.manIcon, manRoad = ui.manRoad, manDist = ui.manDist,
        eta = ui.eta, remain = ui.remain, arrive = ui.arrive,
        heading = ui.heading
    )

    // ── Visual style ─────────────────────────────────────────────────────
    private val routeColor = Color.parseColor("#2F7DFF")

    // Reusable paints
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    // ── World data (built once) ──────────────────────────────────────────
    private data class Pt(val x: Double, val y: Double)
    private class World(
        val s: Double,
        val pts: List<Pt>,
        val limits: List<Int>,
        val roads: List<String>
    )

    // Seeded 32-bit generator returning values in [0, 1)
    private fun rng(seed: Int): () -> Double {
        /**
         * Long emulates unsigned 32-bit arithmetic. Each product is masked back to 32 bits, and
         * dividing by 2^32 gives [0, 1).
         */
        var a = seed.toLong() and 0xffffffffL
        return {
            a = (a + 0x6D2B79F5L) and 0xffffffffL
            var t = a
            t = ((t xor (t ushr 15)) * (t or 1)) and 0xffffffffL
            t = (((t xor (t ushr 7)) * (t or 61) + t) xor t) and 0xffffffffL
            val r = (t xor (t ushr 14)) and 0xffffffffL
            r.toDouble() / 4294967296.0
        }
    }

    private fun buildWorld(): World {
        // The seed is fixed, so the same world is built on every run.
        val r = rng(11)
        val pts = ArrayList<Pt>()
        pts.add(Pt(0.0, 0.0))
        // Random-walk polyline in span-of-blocks increments. Each segment
        // turns left/right with prob .5, snapped to perpendicular (90°).
        val s = 190.0                            // block side (world units)
        var dir = Pt(0.0, -1.0)
        for (i in 0 until 80) {
            val last = pts[pts.size - 1]
            // n is 1..3, so segments are 190, 380 or 570 units long and never zero, which keeps
            // dir() from dividing by zero.
            val n = floor(r() * 3).toInt() + 1
            pts.add(Pt(last.x + dir.x * s * n, last.y + dir.y * s * n))
            val t = if (r() < 0.5) 1.0 else -1.0
            // Turning by 90° keeps every segment axis-aligned. Because steps are whole multiples
            // of s from the origin, the route runs along the grid lines drawn in draw().
            dir = Pt(-dir.y * t, dir.x * t)
        }
        val limTable = listOf(30, 50, 50, 50, 70, 70)
        // Limits and road names both hold one entry per point, so limits[seg] is the current
        // segment's limit.
        val limits = pts.map { limTable[floor(r() * limTable.size).toInt()] }
        val names = listOf(
            "Bulevardul Unirii", "Str. Mihai Viteazul", "Calea Victoriei",
            "Str. Avram Iancu", "Bd. Republicii", "Str. Plopilor", "Aleea Teilor"
        )
        val roads = pts.map { names[floor(r() * names.size).toInt()] }
        return World(s, pts, limits, roads)
    }

    private val world = buildWorld()
    private var seg = 0           // current segment index = pts[i] → pts[i+1]
    private var segT = 0.0        // distance traveled along current segment
    private var t = 0.0           // sim time
    private var spd = 6.0         // current speed in m/s
    private var uiT = 0.0         // accumulator for 0.12s HUD refresh

    // true = simulated cruise above the limit (red arrow), false = stay
    // below the limit (white).
    private val overspeed = true

    private val mapZoom = 1.15

    /**
     * step — advances the simulation.
     *
     * @param dt seconds since last frame
     * @param liveKmh live speed in km/h, or null to use the simulated
     *                cruise / cornering model
     */
    fun step(dt: Double, liveKmh: Double?) {
        val len = segLen(seg)
        val limit = world.limits[seg]
        val distLeft = len - segT

        // Target speed in m/s
        val target: Double = if (liveKmh != null) {
            // Negative live readings clamp to 0, and dividing by 3.6 converts km/h to m/s.
            max(0.0, liveKmh) / 3.6
        } else {
            val limitKmh = limit + if (overspeed) 7 else -2
            // At the corner (distLeft 0) the cap drops to 8.5 m/s, about 31 km/h. With limit 70
            // the cruise is 77 / 3.6 ≈ 21.4 m/s, so the cap only bites within about 58 m of the
            // corner.
            val raw = limitKmh.toDouble() / 3.6
            // Cap the speed as the corner gets close
            val cap = min(raw, distLeft / 4.5) + 8.5
            // 5 % sine wobble
            min((1.0 + sin(t * 0.37) * 0.05) * raw, cap)
        }

        // Smoothly approach target — IIR with rate 1.15
        spd += (target - spd) * min(1.0, 1.15 * dt)
        segT += spd * dt
        t += dt

        // Advance to next segment on overshoot
        if (segT >= len) {
            // The overshoot carries into the next segment instead of being lost.
            segT -= len
            // The modulo keeps seg within 0..pts.size-3, so pts[seg + 1] always exists. On wrap
            // the car restarts at the first point.
            seg = (seg + 1) % (world.pts.size - 2)
        }

        uiT += dt
        // Resetting to 0 drops the overshoot, so refreshes are at least 0.12 s apart. rev grows
        // only here, which lets the host detect new HUD data.
        if (uiT > 0.12) {
            uiT = 0.0
            val kmh = round(liveKmh ?: spd * 3.6).toInt()
            // Speed is flagged only when more than 4 km/h over: at limit 50, 55 is over and 54 is
            // not.
            val over = kmh > limit + 4

            // Turn cue — direction of the kink at the end of the current
            // segment and the road that follows it
            val (icon, nextRoad) = turnAt(seg + 1)
            var remain = distLeft
            // This looks at most 15 segments ahead. The upper bound keeps segLen's pts[i + 1]
            // inside the list.
            for (i in (seg + 1) until min(seg + 16, world.pts.size - 1)) {
                remain += segLen(i)
            }
            // Fixed extra distance beyond the look-ahead window
            remain += 3100.0
            // Speed is floored at 8 m/s so a stop does not inflate the ETA. For example, 5000 m at
            // 3 m/s counts as 625 s, which is 10 min.
            val secs = remain / max(8.0, spd)
            // The ETA never shows less than 1 minute.
            val mins = max(1, round(secs / 60).toInt())
            val cal = Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis() + mins * 60_000L
            val hr = cal.get(Calendar.HOUR_OF_DAY)
            val mn = cal.get(Calendar.MINUTE)

            // Heading from current segment direction
            val a = dir()
            // y grows downward and the walk starts at (0, -1), so up is north: (0, -1) gives 0°
            // (N) and (1, 0) gives 90° (E).
            val ang = atan2(a.x, -a.y) * 180.0 / Math.PI
            val names = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
            // Adding 8 before the second modulo maps negative angles: -90° gives -2, then 6, which
            // is "W".
            val idx = ((Math.round(ang / 45).toInt() % 8) + 8) % 8

            ui.speed = kmh
            ui.limit = limit
            ui.over = over
            ui.manIcon = icon
            ui.manRoad = nextRoad
            // Close to the turn: round to the nearest 10 m (at least 10 m).
            // Far away, keep km precision.
            ui.manDist = if (distLeft >= 950.0) String.format("%.1f km", distLeft / 1000)
            else {
                // For example, 347 m shows "350 m", while 4 m rounds to 0 and shows "10 m".
                val rounded = (10 * round(distLeft / 10)).toInt()
                val shown = if (rounded < 10) 10 else rounded
                "$shown m"
            }
            ui.eta = mins.toString()
            // String.format uses the default locale, so the decimal separator may be a comma.
            ui.remain = String.format("%.1f", remain / 1000)
            ui.arrive = "$hr:${mn.toString().padStart(2, '0')}"
            ui.heading = names[idx]
            rev++
        }
    }

    private fun segLen(i: Int): Double {
        val a = world.pts[i]
        val b = world.pts[i + 1]
        return hypot(b.x - a.x, b.y - a.y)
    }

    private fun dir(): Pt {
        val a = world.pts[seg]
        val b = world.pts[seg + 1]
        val len = segLen(seg)
        return Pt((b.x - a.x) / len, (b.y - a.y) / len)
    }

    private fun pos(): Pt {
        val a = world.pts[seg]
        val d = dir()
        return Pt(a.x + d.x * segT, a.y + d.y * segT)
    }

    private fun turnAt(i: Int): Pair<String, String> {
        val n = world.pts.size
        val p = world.pts
        val a = p[(i - 1 + n) % n]
        val b = p[i % n]
        val c = p[(i + 1) % n]
        // With y pointing down, a positive cross product is a clockwise, right-hand turn as drawn
        // on screen.
        val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
        val road = world.roads[(i + 1) % n]
        return when {
            cross > 0 -> Pair("↱", road)
            cross < 0 -> Pair("↰", road)
            else -> Pair("↑", road)
        }
    }

    // ── DRAW ─────────────────────────────────────────────────────────────
    /**
     * draw — map view. Frame is rotated so the route direction is always "up".
     */
    fun draw(c: Canvas, w: Float, h: Float) {
        val s = world.s
        // Car anchor: 66 % across, 72 % down.
        val cx = w * 0.66f
        val cy = h * 0.72f
        c.drawColor(Color.parseColor("#070A0F"))

        val p = pos()
        val a = dir()
        // Rotate so heading points UP. world rot = -atan2(dy, dx) - PI/2.
        val rot = -atan2(a.y, a.x) - Math.PI / 2.0
        // The order matters: move to the anchor, zoom, rotate, then shift by -p so the car's world
        // position lands on the anchor.
        c.save()
        c.translate(cx, cy)
        c.scale(mapZoom.toFloat(), mapZoom.toFloat())
        c.rotate(Math.toDegrees(rot).toFloat())
        c.translate((-p.x).toFloat(), (-p.y).toFloat())

        // Compute visible world bounds (since rotation, we need the bounds of
        // the larger AABB so blocks fill the visible area after rotation).
        val rad = max(w, h) / mapZoom
        val i0 = floor((p.x - rad) / s).toInt()
        val i1 = ceil((p.x + rad) / s).toInt()
        val j0 = floor((p.y - rad) / s).toInt()
        val j1 = ceil((p.y + rad) / s).toInt()

        // Blocks — deterministic per (i, j): some block cells are "parks",
        // others get a grey tone and a faint building.
        val sf = s.toFloat()
        for (i in i0..i1) {
            for (j in j0..j1) {
                // Int products wrap on overflow, and masking to 32 unsigned bits keeps r in [0,
                // 0.999]. Cells with r above 0.84 get the park tone.
                val hash = ((i * 73856093) xor (j * 19349663)).toLong() and 0xffffffffL
                val r = (hash % 1000).toDouble() / 1000.0
                fillP.color = when {
                    r > 0.84 -> Color.parseColor("#0C1A15")
                    r > 0.50 -> Color.parseColor("#0D1218")
                    else -> Color.parseColor("#0B0F15")
                }
                // The 18-unit inset leaves a 36-unit gap between blocks, and the 24-wide street
                // stroke sits inside it.
                val inset = 18f
                c.drawRect(
                    i * sf + inset, j * sf + inset,
                    i * sf + sf - inset, j * sf + sf - inset,
                    fillP
                )
                if (r > 0.28 && r < 0.70) {
                    fillP.color = Color.argb(8, 190, 215, 240)
                    val bx = (i * sf + 26 + 34 * r).toFloat()
                    val by = (j * sf + 26 + 26 * r).toFloat()
                    // The largest building (r just under 0.70) starts at 49.8 and is about 90
                    // wide, so it ends near 140, inside the 172 inset edge.
                    val bw = ((sf - 36) * (0.38 * r + 0.32)).toFloat()
                    val bh = ((sf - 36) * (0.34 * r + 0.28)).toFloat()
                    c.drawRect(bx, by, bx + bw, by + bh, fillP)
                }
            }
        }

        // Grid streets — horizontal + vertical lines crossing the block grid.
        // A wide road stroke, then a thin lighter centre line on top.
        val sw = 24.0f
        val gridPath = Path()
        for (i in i0..i1) {
            gridPath.moveTo(i * sf, j0 * sf)
            gridPath.lineTo(i * sf, j1 * sf)
        }
        for (j in j0..j1) {
            gridPath.moveTo(i0 * sf, j * sf)
            gridPath.lineTo(i1 * sf, j * sf)
        }
        strokeP.strokeCap = Paint.Cap.BUTT
        strokeP.color = Color.parseColor("#151B23")
        strokeP.strokeWidth = sw
        c.drawPath(gridPath, strokeP)
        strokeP.color = Color.parseColor("#1F2833")
        strokeP.strokeWidth = 1.5f
        c.drawPath(gridPath, strokeP)

        // Route — three passes:
        //   1. low-alpha blue glow (30px)
        //   2. navy halo (19px)
        //   3. saturated blue core (14px)
        strokeP.strokeJoin = Paint.Join.ROUND
        strokeP.strokeCap = Paint.Cap.ROUND
        val path = Path()
        // The route is drawn from two points behind to ten ahead, clamped to the list ends.
        val a0 = max(0, seg - 2)
        val a1 = min(world.pts.size - 1, seg + 10)
        path.moveTo(world.pts[a0].x.toFloat(), world.pts[a0].y.toFloat())
        for (i in (a0 + 1)..a1) {
            path.lineTo(world.pts[i].x.toFloat(), world.pts[i].y.toFloat())
        }
        strokeP.color = Color.argb(45, 47, 125, 255)   // glow
        strokeP.strokeWidth = 30.0f
        c.drawPath(path, strokeP)
        strokeP.color = Color.parseColor("#12356E")    // navy halo
        strokeP.strokeWidth = 19.0f
        c.drawPath(path, strokeP)
        strokeP.color = routeColor
        strokeP.strokeWidth = 14.0f
        c.drawPath(path, strokeP)

        // The canvas is restored before the car is drawn, so the arrow stays upright and unscaled
        // at the anchor.
        c.restore()

        // Car arrow at the anchor — nose-up arrow.
        // Fill is red (ui.over) or white; thin dark outline for contrast.
        c.save()
        c.translate(cx, cy)
        // Subtle halo behind the arrow only.
        fillP.color = Color.argb(40, 47, 125, 255)
        c.drawCircle(0f, 0f, 26f, fillP)
        // nose-up arrow (filled), pinched at the tail.
        val triW = 13.5f
        // Negative y is up, so the nose points in the travel direction after the world rotation.
        val top = -17f
        val tail = 15f
        val pinch = 8.5f
        val arrow = Path()
        arrow.moveTo(0f, top)            // nose
        arrow.lineTo(triW, tail)
        arrow.lineTo(0f, pinch)
        arrow.lineTo(-triW, tail)
        arrow.close()
        // red when over speed (alert), white otherwise
        fillP.color = if (ui.over) Color.parseColor("#FF5B5B") else Color.parseColor("#F4F8FC")
        c.drawPath(arrow, fillP)
        // dark outline keeps the arrow legible over both roads and parks
        strokeP.color = Color.argb(216, 6, 9, 14)
        strokeP.strokeWidth = 2.5f
        c.drawPath(arrow, strokeP)
        c.restore()

    }
}

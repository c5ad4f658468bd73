/*
 * Draws a driving dashboard: a full-screen canvas painted by a DashSim, two gradient veils over
 * it, and a HUD laid out on a fixed 1000×448 design canvas that is scaled uniformly to the screen.
 * One frame loop steps the sim with a clamped time delta and passes the live speed from the
 * StateFlow, or null when that speed is missing or stale. The same loop sets the link state and
 * refreshes the HUD's snapshot only when the sim's revision counter changes. A separate loop
 * refreshes the clock text. A connect button appears only when an account is configured but not
 * connected.
 */
package ro.evrefen.driverdash

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Design canvas size, read as dp by the overlay and as the divisor for the fit scale.
 */
private const val DESIGN_W = 1000f
private const val DESIGN_H = 448f

// Live speed older than this falls back to the sim.
private const val LIVE_TTL_MS = 3000L

/**
 * Shared palette: the background, plus primary, secondary and dim text colors.
 */
private val Bg = Color(0xFF04060A)
private val Ink = Color(0xFFEDF2F7)
private val Muted = Color(0xFF8C98A6)
private val Faint = Color(0xFF5A6673)

@Composable
fun DriverDashScreen(
    liveFlow: StateFlow<SpeedClient.Live>,
    teslaConfigured: Boolean = false,
    connected: Boolean = false,
    onConnect: () -> Unit = {},
) {
    // Reading through the delegate returns the State's current value, so the Unit-keyed frame loop
    // below sees each new Live value without being restarted.
    val live by liveFlow.collectAsState()

    // The sim is imperative, so it lives in a plain object and is stepped
    // manually each frame. Only its snapshot goes into state, refreshed when
    // its revision changes.
    val sim = remember { DashSim() }
    // Written once per frame but read only inside the Canvas draw block, so each tick invalidates
    // drawing rather than recomposing the HUD.
    var frame by remember { mutableLongStateOf(0L) }
    var snap by remember { mutableStateOf(sim.snapshot()) }
    var link by remember { mutableStateOf(Link.DEMO) }
    // Starts at -1 so the first frame replaces the initial snapshot, unless sim.rev is itself -1.
    var lastRev by remember { mutableIntStateOf(-1) }

    // Clock text, refreshed every 10 seconds.
    var clock by remember { mutableStateOf(hhmm()) }
    // Because the loop waits 10 s between reads, the shown minute can lag the real one by up to 10
    // s.
    LaunchedEffect(Unit) {
        while (true) {
            clock = hhmm()
            delay(10_000)
        }
    }

    // One frame loop drives sim.step() and the canvas redraw, with the frame
    // delta clamped to 50 ms.
    LaunchedEffect(Unit) {
        // Zero marks that no frame time has been seen yet.
        var last = 0L
        while (true) {
            val now = withFrameNanos { it }
            // The first frame assumes about 16 ms. Later frames convert nanoseconds to seconds and
            // cap the delta, so a 120 ms stall steps the sim by 0.05 s and a 16.7 ms frame steps
            // it by about 0.0167 s.
            val dt = if (last == 0L) 0.016 else ((now - last) / 1e9).coerceIn(0.0, 0.05)
            last = now

            // Live speed counts only if connected, stamped and fresher than LIVE_TTL_MS on the
            // elapsedRealtime clock. For example, atElapsed 10000 with now at 12500 gives an age
            // of 2500, so the speed is used; at 13000 the age reaches 3000 and the sim gets null.
            val liveWins = live.connected && live.atElapsed != 0L &&
                SystemClock.elapsedRealtime() - live.atElapsed < LIVE_TTL_MS
            sim.step(dt, if (liveWins) live.kmh else null)

            frame = now
            // OFFLINE takes precedence whenever the client is disconnected. A connected client
            // with stale or unstamped speed shows DEMO.
            link = when {
                !live.connected -> Link.OFFLINE
                liveWins -> Link.LIVE
                else -> Link.DEMO
            }
            // Copying a snapshot only on a revision change keeps the HUD from recomposing on
            // frames where the sim reports nothing new.
            if (sim.rev != lastRev) {
                lastRev = sim.rev
                snap = sim.snapshot()
            }
        }
    }

    // maxWidth and maxHeight are in dp and feed the scale. constraints is in pixels and feeds the
    // gradient geometry.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Bg)) {
        // Scale the fixed 1000×448 design layout to fit the screen.
        val scale = min(maxWidth.value / DESIGN_W, maxHeight.value / DESIGN_H)

        Canvas(Modifier.fillMaxSize()) {
            // Reading frame here subscribes this draw block to the tick, so the sim is redrawn
            // every frame at the canvas's real pixel size.
            frame // subscribe to the animation tick
            sim.draw(drawContext.canvas.nativeCanvas, size.width, size.height)
        }

        // Readability veils: a left band behind the gauge and a radial vignette.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Bg.copy(alpha = 0.95f),
                    0.20f to Bg.copy(alpha = 0.78f),
                    0.44f to Color.Transparent
                )
            )
        )
        // The vignette is centered at 66% across and 62% down, and its radius is 95% of the longer
        // side. The center stays clear up to 30% of the radius, then darkens toward the edges.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    0.30f to Color.Transparent,
                    0.80f to Bg.copy(alpha = 0.55f),
                    1.00f to Bg.copy(alpha = 0.92f),
                    center = Offset(constraints.maxWidth * 0.66f, constraints.maxHeight * 0.62f),
                    radius = max(constraints.maxWidth, constraints.maxHeight) * 0.95f
                )
            )
        )

        // Logical HUD layer, centered, then scaled uniformly to the real screen. requiredSize keeps
        // it at the design size on a smaller screen, so only the scale shrinks it.
        Box(
            Modifier.align(Alignment.Center)
                .requiredSize(DESIGN_W.dp, DESIGN_H.dp)
                .graphicsLayer {
                    // graphicsLayer scales around the layer's center by default and leaves layout
                    // untouched, so the centered design box stays centered at any scale.
                    scaleX = scale
                    scaleY = scale
                }
        ) {
            DesignOverlay(snap, link, clock)
        }

        // Shown only for a configured but disconnected account. onConnect is invoked on tap, and
        // the pill is hidden again once the caller passes connected = true.
        if (teslaConfigured && !connected) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 18.dp)
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(Color(0xFF2F7DFF), Color(0xFF1E5FE0))))
                    .clickable(onClick = onConnect)
                    .padding(horizontal = 22.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DText("⚡", 18.sp, FontWeight.Bold, Color.White)
                DText(
                    "Connect Tesla account",
                    17.sp, FontWeight.SemiBold, Color.White, letter = 0.01f
                )
            }
        }
    }
}

/** All HUD chrome on the fixed 1000×448 design canvas. */
@Composable
private fun DesignOverlay(s: DashSim.Snapshot, link: Link, clock: String) {
    // Children are placed in design dp. The gauge spans x 28–372, and the bottom strip's x offset
    // is set to clear it.
    Box(Modifier.size(DESIGN_W.dp, DESIGN_H.dp)) {
        // ── Speed gauge, left: ring + gear row + big digits + unit.
        Column(
            Modifier.align(Alignment.CenterStart)
                .padding(start = 28.dp)
                .size(344.dp)
                .clip(CircleShape)
                .background(Color(0xF2080C12))
                .border(2.dp, if (s.over) Color(0xBFFF5B5B) else Color(0x992F7DFF), CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Static gear row, with P, R and N dimmed and D highlighted. It does not reflect any
            // snapshot value.
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf("P", "R", "N").forEach {
                    DText(it, 20.sp, FontWeight.Medium, Color(0xFF4A5561), letter = 0.10f)
                }
                DText("D", 20.sp, FontWeight.SemiBold, Color(0xFFF2F6FA), letter = 0.10f)
            }
            // Digits and glow switch to red when the snapshot flags over-limit. The zero offset
            // makes the shadow an even halo.
            DText(
                s.speed.toString(),
                134.sp, FontWeight.Normal, if (s.over) Color(0xFFFF6B6B) else Color(0xFFF5F9FC),
                letter = -0.05f,
                shadow = Shadow(
                    color = if (s.over) Color(0x66FF5B5B) else Color(0x29B4D2F0),
                    offset = Offset.Zero, blurRadius = 44f
                )
            )
            DText("km/h", 24.sp, FontWeight.Normal, Muted)
        }

        // ── Clock and temperature (top-left).
        Row(
            Modifier.align(Alignment.TopStart).padding(start = 32.dp, top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DText(clock, 26.sp, FontWeight.Medium, Color(0xFFE6ECF3))
            // Fixed temperature text, not taken from the snapshot.
            DText("19°C", 26.sp, FontWeight.Medium, Color(0xFF9AA6B4))
        }

        // ── Connection pill + compass (top-right).
        Row(
            Modifier.align(Alignment.TopEnd).padding(top = 20.dp, end = 26.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pill color and label follow the link value computed in the frame loop.
            LinkPill(link)
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(Color(0xD90E131A))
                    .border(1.dp, Color(0x21FFFFFF), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Heading text is drawn as given, centered in a 44 dp circle, so a long value is
                // not shortened.
                DText(s.heading, 17.sp, FontWeight.SemiBold, Color(0xFFDCE4EC), letter = 0.04f)
            }
        }

        // ── Maneuver, just under the top-right row.
        Row(
            Modifier.align(Alignment.TopEnd)
                .padding(top = 82.dp, end = 26.dp)
                .width(288.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xE10B0F15))
                .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The maneuver icon is a text glyph from the snapshot, drawn at 38 sp.
            DText(s.manIcon, 38.sp, FontWeight.Normal, Ink)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                DText(s.manDist, 34.sp, FontWeight.SemiBold, Ink, letter = -0.02f)
                // A single line keeps the card height fixed, and a long road name ends in an
                // ellipsis.
                DText(s.manRoad, 19.sp, FontWeight.Normal, Color(0xFFA7B3C1), maxLines = 1)
            }
        }

        // ── Bottom strip: speed limit on the left, trip readout on the right.
        Row(
            Modifier.align(Alignment.BottomStart)
                .offset(x = 390.dp, y = (-22).dp)
                .width(584.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // Speed-limit sign.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The parent strip starts at x 390, which is 18 dp past the gauge's right edge at
                // 372. Its 584 dp width ends at 974, leaving the same 26 dp right margin as the
                // top rows.
                Box(
                    Modifier.size(74.dp).clip(CircleShape)
                        .background(Color(0xFFF3F6F9))
                        .border(8.dp, if (s.over) Color(0xFFFF4D4D) else Color(0xFFC8332F), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The limit number comes from the snapshot. Only the ring color changes when
                    // over.
                    DText(s.limit.toString(), 32.sp, FontWeight.Bold, Color(0xFF0A0D12))
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The status line below shows speed minus limit when over, so a speed of 58
                    // with a limit of 50 reads "8 over limit".
                    DText("LIMIT", 14.sp, FontWeight.Normal, Faint, letter = 0.18f)
                    DText(
                        if (s.over) "${s.speed - s.limit} over limit" else "Within limit",
                        19.sp, FontWeight.Medium,
                        if (s.over) Color(0xFFFF8A8A) else Muted
                    )
                }
            }

            // Trip readout.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // Fixed street label, not taken from the snapshot.
                DText("Strada Ion Rațiu", 16.sp, FontWeight.Normal, Faint, letter = 0.16f, maxLines = 1)
                // Arrival time and trip stats, bottom-aligned.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Arrival time, minutes and remaining kilometres are all snapshot strings or
                    // numbers, shown as given.
                    DText(s.arrive, 28.sp, FontWeight.SemiBold, Color(0xFFF2F6FA))
                    DText(
                        "· ${s.eta} min · ${s.remain} km", 19.sp, FontWeight.Normal,
                        Color(0xFF7C8896)
                    )
                }
            }
        }
    }
}

/** "● LIVE" / "● DEMO" / "● OFFLINE" pill. */
@Composable
private fun LinkPill(link: Link) {
    // Exhaustive when over Link, so adding a Link value requires a branch here before this
    // compiles.
    val (dot, label) = when (link) {
        Link.LIVE -> Color(0xFF3DD68C) to "LIVE"
        Link.DEMO -> Color(0xFFF2A33C) to "DEMO"
        Link.OFFLINE -> Color(0xFFFF5B5B) to "OFFLINE"
    }
    Row(
        Modifier.clip(CircleShape)
            .background(Color(0xD90E131A))
            .border(1.dp, Color(0x12FFFFFF), CircleShape)
            .padding(horizontal = 15.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 9 dp dot carries the state color. The label text stays the same grey for every
        // state.
        Box(Modifier.size(9.dp).clip(CircleShape).background(dot))
        DText(label, 17.sp, FontWeight.Medium, Color(0xFFC7D2DE), letter = 0.01f)
    }
}

/** Shared text node for every HUD string. */
@Composable
private fun DText(
    text: String,
    size: TextUnit,
    weight: FontWeight,
    color: Color,
    letter: Float = 0f,
    shadow: Shadow? = null,
    maxLines: Int = Int.MAX_VALUE,
) = Text(
    text = text,
    color = color,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
    style = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = size,
        fontWeight = weight,
        letterSpacing = letter.em,
        shadow = shadow,
    )
)

/**
 * Uses the default time zone. The hour is unpadded and the minute is zero-padded, so 9:05 and
 * 14:30 rather than 09:05.
 */
private fun hhmm(): String {
    val c = Calendar.getInstance()
    return "${c.get(Calendar.HOUR_OF_DAY)}:" +
        c.get(Calendar.MINUTE).toString().padStart(2, '0')
}

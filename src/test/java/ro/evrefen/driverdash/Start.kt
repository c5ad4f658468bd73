/*
 * Gives tests two Compose rule helpers and a runnable walk-through of the app. frames steps
 * Compose time and the Robolectric clock together in 16 ms frames. hud flattens the semantics tree
 * into its texts. Start uses both to run MainActivity against local socket and Tesla servers: it
 * prints each change of the HUD with its time, saves a screenshot, and then connects a Tesla
 * account.
 */
package ro.evrefen.driverdash

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.evrefen.driverdash.tesla.AndroidKeyStoreStandIn
import ro.evrefen.driverdash.tesla.TeslaClient
import ro.evrefen.driverdash.tesla.TeslaServer

/** Runs frames for `ms` of app time (SystemClock and the main looper go with them), `realMs` real
 *  milliseconds apart for the sockets' threads. */
fun ComposeTestRule.frames(ms: Long, realMs: Long = 0, each: () -> Unit = {}) {
    val end = SystemClock.elapsedRealtime() + ms
    // A zero or negative ms runs no frame at all.
    while (SystemClock.elapsedRealtime() < end) {
        val next = SystemClock.elapsedRealtime() + 16
        mainClock.advanceTimeBy(16)
        // This is the part of the 16 ms that SystemClock has not yet moved. If advanceTimeBy
        // already moved it by 16, nothing is idled; if it moved none, the looper idles the full 16
        // ms.
        val behind = next - SystemClock.elapsedRealtime()
        if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind))
        if (realMs > 0) Thread.sleep(realMs)
        // each runs after every frame, as Start's printer of HUD changes does.
        each()
    }
}

/** The HUD's texts, in screen order. */
fun ComposeTestRule.hud(): List<String> {
    // Depth-first: a node's own texts come first, then each child's in order. Nodes with no Text
    // add nothing.
    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
    // The unmerged tree keeps every Text node apart, so a label and its number are separate
    // entries.
    return texts(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * The app's start in its host: launches MainActivity under Robolectric with the speed socket's and
 * Tesla's stand-ins, feeds speeds, prints the HUD's texts as they change and writes
 * target/driverdash.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h448dp-land-mdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        // Both servers close when the block ends, the Tesla one first.
        SpeedServer().use { socket -> TeslaServer().use { tesla ->
            MainActivity.wsUrl = socket.url
            MainActivity.teslaClient = TeslaClient(tesla.client())
            compose.mainClock.autoAdvance = false
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            var last = emptyList<String>()
            val t0 = SystemClock.elapsedRealtime()
            fun run(what: String, ms: Long) {
                println("-- $what")
                // realMs = 2 gives the socket and HTTP threads real time between frames. The HUD
                // is read after every frame and printed only when it differs from the last.
                compose.frames(ms, realMs = 2) {
                    val now = compose.hud()
                    // Prints the app-time seconds since t0 to two decimals, then the texts joined
                    // by " | ", for example "  1.25 s  …".
                    if (now != last) println("%6.2f s  %s".format((SystemClock.elapsedRealtime() - t0) / 1000.0, now.joinToString(" | ")))
                    last = now
                }
            }
            run("start", 1000)
            socket.closeSockets()
            // The 3 s of app time covers the client's 2 s pause before it reopens the socket.
            run("the server closes the socket; the client opens a new one", 3000)
            // Waits in real time until the new socket is open here; otherwise the speeds below
            // would reach no client.
            socket.awaitClient()
            socket.speed(37)
            run("the socket sends 37 km/h", 1000)
            socket.speed(82)
            run("the socket sends 82 km/h", 1000)
            File("target/driverdash.png").outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("-- wrote target/driverdash.png")
            // 3.5 s with no reading runs past the point where the tests expect the pill to leave
            // LIVE.
            run("no reading for 3 s", 3500)
            // The connect button shows only with TeslaConfig's credentials; the try presses it.
            tesla.mph = 50.0
            // Called directly, as the button would do it. Robolectric records the browser Intent
            // instead of opening it.
            app.get().connect()
            val browser = shadowOf(app.get()).nextStartedActivity.data.toString()
            println("-- browser opens $browser")
            val back = tesla.browse(browser)
            println("-- the sign-in returns $back")
            app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            run("Tesla account connected, the car at 50 mph", 3000)
            // Runs the Activity's onStop, so both feeds stop before the servers close.
            app.pause().stop().destroy()
        } }
    }
}

package br.com.oblarel.tv

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.RedmaxViewModel
import br.com.oblarel.tv.ui.UiState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Starts stubs/server.py once per JVM on a free port and points the app at it ("redmax.api"). */
object StandIn {
    val url: String
        get() = System.getProperty("redmax.api") ?: start(0)

    private fun start(port: Int): String {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val url = process.inputStream.bufferedReader().readLine()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("redmax.api.pid", process.pid().toString())
        System.setProperty("redmax.api", url)
        return url
    }

    /** Runs [block] while the server is stopped, then starts it again on the same port. */
    fun down(block: () -> Unit) {
        ProcessHandle.of(System.getProperty("redmax.api.pid").toLong()).ifPresent { it.destroy(); it.onExit().get() }
        try { block() } finally { start(URL(url).port) }
    }

    /** What the phone does after reading the QR code: signs in on the page that qrUrl names. */
    fun approve(code: String, username: String, password: String): Int {
        val connection = URL("$url/tv-login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        val form = listOf("code" to code, "username" to username, "password" to password)
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.responseCode
    }
}

/** MainActivity launched as a user starts it, against the stand-in, with its view model at hand. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var model: RedmaxViewModel

    val state: UiState get() = model.state.value
    // The view model's own application: the view model factory keeps the first test's one.
    val preferences get() = model.getApplication<android.app.Application>().getSharedPreferences("redplus_tv_library", 0)

    fun launch(): RedmaxViewModel {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            model = ViewModelProvider(it)[RedmaxViewModel::class.java]
        }
        waitFor { !state.loading }
        return model
    }

    fun <T> activity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Advances the main looper's clock in small steps until [condition] holds (network is real). */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
        }
    }

    fun idle(millis: Long) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    fun signIn(username: String = "maria", password: String = "senha123") {
        model.login(username, password)
        waitFor { state.session != null && !state.loading }
    }

    /** Opens a library and lets its full list (gathered after the first page) arrive. */
    fun open(section: Section) {
        model.selectSection(section)
        waitFor { state.activeSection == section && !state.loading }
        idle(500)
    }

    @After
    fun close() {
        scenario?.close()
        if (::model.isInitialized) preferences.edit().clear().commit()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() {
            StandIn.url
        }
    }
}

/*
 * Robolectric harness that drives QrsKuryeModule through one-line string calls and acts as
 * Android's service lifecycle. ExampleHost.play runs a call either as a push to KuryeFcmService or
 * as a named module function, then starts or destroys KuryeAlarmService as the call asked.
 * ExampleHost.start replays calls from the calls property and prints each result. QrsKuryeTest
 * drives a fresh host per test and checks results, opened screens, notifications and players.
 */
package expo.modules.qrskurye

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.PowerManager
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowResolveInfo

/** The start: plays the app's JS side, Firebase and Android. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The application serves as react context; a test nulls it to expect ReactContextLost.
     */
    val module = QrsKuryeModule().apply { appContext = AppContext(app) }
    private val functions = module.definition().functions
    private val fcm = buildService(KuryeFcmService::class.java).create().get()
    private var alarm: ServiceController<KuryeAlarmService>? = null

    init {
        // The device's alarm sound, and the app's launch activity
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Without a resolvable launcher activity the alarm would get no full-screen intent, and
        // shown would lack the ⤢ mark.
        shadowOf(app.packageManager).addResolveInfoForIntent(launch, ShadowResolveInfo.newResolveInfo("", app.packageName, "Main"))
    }

    /**
     * Call format is name|arg|...; args that parse as Int become Int, so alarmBaslat|7|Yeni
     * paket!|Kafe passes [7, "Yeni paket!", "Kafe"]. A push item without = uses its whole text as
     * both key and value.
     */
    fun play(call: String): Any? {
        val args = call.split('|')
        val result = if (args[0] == "push") {
            fcm.onMessageReceived(RemoteMessage(args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }))
        } else {
            functions.getValue(args[0])(args.drop(1).map { it.toIntOrNull() ?: it })
        }
        // Android runs the alarm service that a call started, destroys one that it stopped
        shadowOf(app).nextStartedService?.let {
            // Reusing the controller sends a second start to the same instance, as Android does
            // for a running service.
            alarm = (alarm ?: buildService(KuryeAlarmService::class.java).create()).withIntent(it).startCommand(0, 1)
        }
        // Stops are checked after starts, so a call that both starts and stops leaves no alarm.
        if (shadowOf(app).nextStoppedService != null) {
            alarm?.destroy()
            alarm = null
        }
        // Unit becomes null, so functions with no result read as null in assertions.
        return result.takeIf { it != Unit }
    }

    fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
        "${shadowOf(it).contentTitle} | ${shadowOf(it).contentText}" + if (it.fullScreenIntent != null) " ⤢" else ""
    }

    @Test
    fun start() {
        System.getProperty("calls")?.split(';')?.forEach {
            println("$it -> ${play(it)} | opened ${shadowOf(app).nextStartedActivity?.run { "$action $data" }} | showing ${shown()}")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class QrsKuryeTest {
    private val host = ExampleHost()
    private val app = host.app
    private val sounds = mutableListOf<MediaPlayer>()

    init {
        // Every created MediaPlayer is recorded, so tests can count players and read their state.
        ShadowMediaPlayer.setCreateListener { player, _ -> sounds += player }
    }

    private fun play(calls: String) = calls.split(';').map(host::play)

    /**
     * Only an activity started with exactly FLAG_ACTIVITY_NEW_TASK counts, giving "true action
     * data" or "false null".
     */
    private fun opens(call: String) =
        "${host.play(call)} ${shadowOf(app).nextStartedActivity?.takeIf { it.flags == Intent.FLAG_ACTIVITY_NEW_TASK }?.run { "$action $data" }}"

    @Test
    fun permissionChecksFollowTheSystem() {
        assertEquals(listOf(false, false), play("tamEkranIzniVar;pilKisitiYok"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, host.play("pilKisitiYok"))
        host.module.appContext.reactContext = null
        assertThrows(Exceptions.ReactContextLost::class.java) { host.play("pilKisitiYok") }
    }

    @Test
    fun settingsScreensOpenAsNewTasks() {
        val ofApp = "package:${app.packageName}"
        assertEquals("true ${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $ofApp", opens("uygulamaAyariniAc"))
        assertEquals("true ${Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT} $ofApp", opens("tamEkranAyariniAc"))
        assertEquals("true ${Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS} null", opens("pilAyariniAc"))
        // Unresolvable activity intents now fail, and the test expects pilAyariniAc to return
        // false and open nothing.
        shadowOf(app).checkActivities(true)
        assertEquals("false null", opens("pilAyariniAc"))
    }

    @Test
    fun alarmBaslatRingsUntilAlarmDurdur() {
        assertEquals(listOf(null, true, 7), play("alarmBaslat|7|Yeni paket!|Kafe;alarmCaliyor;alarmTeklifId"))
        assertEquals(listOf("Yeni paket! | Kafe ⤢"), host.shown())
        assertEquals(listOf(true, true), sounds.single().run { listOf(isPlaying, isLooping) })
        assertEquals(listOf(null, false, 0, 0), play("alarmDurdur;alarmCaliyor;alarmTeklifId") + host.shown().size)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds[0]).state)
    }

    @Test
    fun pushesRingAndSilenceTheAlarm() {
        val (teklif, kapandi) = listOf("push|tur=kurye_teklif", "push|tur=kurye_teklif_kapandi")
        play("$teklif|teklifId=5|isletme=Kafe|kazanc=45|odeme=kart;$kapandi|teklifId=6")
        assertEquals(listOf("Yeni paket! | Kafe · 45 ₺ · kart ⤢"), host.shown())
        // A close push for offer 6 left offer 5 ringing; only the matching id silences it.
        assertEquals(listOf(5, null, false), play("alarmTeklifId;$kapandi|teklifId=5;alarmCaliyor"))
        assertEquals(listOf(null, true, 0), play("$teklif;alarmCaliyor;alarmTeklifId"))
        assertEquals(listOf("Yeni paket! | İşletme ⤢"), host.shown())
        // The earlier offer push after the stop created a second player; this one arrives while
        // ringing and reuses it, so the count stays 2.
        assertEquals(listOf(null, 8, 2), play("$teklif|teklifId=8;alarmTeklifId") + sounds.size)
        assertEquals(listOf(null, false), play("$kapandi;alarmCaliyor"))
        // The test expects a push of another type to show as a plain title and body notification.
        play("push|tur=duyuru|title=Duyuru|body=Merhaba")
        assertEquals(listOf("Duyuru | Merhaba"), host.shown())
    }
}

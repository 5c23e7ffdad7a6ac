/*
 * Rings an offer alarm until stopped. Each start command posts a high-importance notification on
 * the kurye_alarm channel, adds a full-screen intent to the launch activity when one exists, and
 * starts a looping alarm sound if none is playing yet. The companion's start and stop wrap
 * startForegroundService and stopService. Its volatile flags are set at the end of each start
 * command and cleared in onDestroy, so callers can read the alarm state without binding.
 */
package expo.modules.qrskurye

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Teklif alarmı: tam ekran bildirim, durdurulana kadar döngüde tek alarm sesi. */
class KuryeAlarmService : Service() {
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("kurye_alarm", "Teklif alarmı", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = Notification.Builder(this, "kurye_alarm")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(intent?.getStringExtra("baslik"))
            .setContentText(intent?.getStringExtra("govde"))
        // With no launch intent the notification is posted without a full-screen intent.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            val pending = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            notification.setFullScreenIntent(pending, true)
        }
        // This must follow startForegroundService promptly, and id 1 makes a later offer replace
        // the same notification.
        startForeground(1, notification.build())

        val alarm = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // A second start while ringing keeps the current player, so sounds never stack; if create
        // returns null, player stays null and the next start tries again.
        player = player ?: MediaPlayer.create(this, sound, null, alarm, 0)?.apply {
            isLooping = true
            start()
        }
        // A missing extra or a null intent gives 0.
        currentOfferId = intent?.getIntExtra("teklifId", 0) ?: 0
        isAlarmActive = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        isAlarmActive = false
        currentOfferId = 0
        super.onDestroy()
    }

    companion object {
        @Volatile var isAlarmActive = false
            private set

        @Volatile var currentOfferId = 0
            private set

        fun start(context: Context, teklifId: Int, baslik: String, govde: String) {
            val intent = Intent(context, KuryeAlarmService::class.java).putExtra("teklifId", teklifId)
            context.startForegroundService(intent.putExtra("baslik", baslik).putExtra("govde", govde))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KuryeAlarmService::class.java))
        }
    }
}

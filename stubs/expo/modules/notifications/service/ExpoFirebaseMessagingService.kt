// Stand-in for expo-notifications' Firebase service: shows each push as a plain notification.
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : android.app.Service() {
    override fun onBind(intent: android.content.Intent?) = null

    /**
     * This stub only posts title and body; expo-notifications also delivers received messages to
     * JavaScript listeners.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val notification = Notification.Builder(this, "expo").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(data["title"]).setContentText(data["body"]).build()
        getSystemService(NotificationManager::class.java)!!.notify(data.hashCode(), notification)
    }
}

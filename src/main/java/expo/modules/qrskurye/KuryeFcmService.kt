/*
 * Routes each incoming push message by its "tur" field. Offer messages start KuryeAlarmService
 * with a body built from the payload. Close messages stop the alarm, but only when it matches the
 * ringing offer. Any other message goes to the standard expo-notifications handling.
 */
package expo.modules.qrskurye

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Bildirim tipine göre davranıyor:
 *  - kurye_teklif           → alarmı başlat
 *  - kurye_teklif_kapandi   → çalan alarmı sustur
 *  - diğerleri              → standart expo-notifications yolu
 */
class KuryeFcmService : ExpoFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        when (data["tur"]) {
            "kurye_teklif" -> {
                // A missing or non-numeric teklifId becomes 0.
                val teklifId = data["teklifId"]?.toIntOrNull() ?: 0
                val isletme = data["isletme"] ?: "İşletme"
                // For example, kazanc "45" gives " · 45 ₺", while an absent value adds nothing.
                val kazanc = data["kazanc"]?.let { " · $it ₺" } ?: ""
                val odeme = when (data["odeme"]) {
                    "nakit" -> " · nakit"
                    "kart" -> " · kart"
                    else -> ""
                }
                KuryeAlarmService.start(this, teklifId, "Yeni paket!", "$isletme$kazanc$odeme")
            }

            "kurye_teklif_kapandi" -> {
                // A value of 0 means no usable id, and the check below then stops whatever alarm
                // is active.
                val teklifId = data["teklifId"]?.toIntOrNull() ?: 0
                // Sadece AYNI teklif için sustur (teklifId yoksa her alarmı)
                if (KuryeAlarmService.isAlarmActive &&
                    (teklifId == 0 || teklifId == KuryeAlarmService.currentOfferId)
                ) {
                    KuryeAlarmService.stop(this)
                }
            }

            else -> super.onMessageReceived(remoteMessage)
        }
    }
}

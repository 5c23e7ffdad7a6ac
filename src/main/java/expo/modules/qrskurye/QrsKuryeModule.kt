package expo.modules.qrskurye

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Kurye uygulamasına özel yerel modül.
 *
 * - Pil optimizasyonundan muaf mı? (isIgnoringBatteryOptimizations)
 * - Sistem pil optimizasyon ekranını açar.
 * - Tam ekran bildirim (full-screen intent) için app permission var mı? (Android 14+)
 * - Uygulamaya özel sistem ayarları ekranını açar.
 * - KuryeAlarmService alarmını başlatır, durdurur ve durumunu sorgular.
 */
class QrsKuryeModule : Module() {
    /**
     * Every function that reads context throws ReactContextLost once the React context is gone,
     * instead of returning a value.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /** Önce tercihin verilen intent'i dener; çalışmazsa uygulama ayarlarına düşer. */
    private fun startIntentWithFallback(intent: Intent): Boolean {
        try {
            // NEW_TASK is needed because this context is not an Activity; without it startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (_: Exception) {
            // Any failure, such as no activity handling the action, falls back to the app details
            // screen; false is returned only when both launches fail.
            return try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /** Bu uygulamanın sistem ayarları ekranını açar. */
    private fun openAppSettings(): Boolean {
        return startIntentWithFallback(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            )
        )
    }

    override fun definition() = ModuleDefinition {
        Name("QrsKurye")

        // ---- Pil optimizasyonu ----
        Function("pilKisitiYok") {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        }

        // Sistem listesini aç (bazı cihazlarda çalışmayabilir → fallback)
        Function("pilAyariniAc") {
            startIntentWithFallback(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            )
        }

        // ---- Tam ekran bildirim (full-screen intent) — Android 14+ ----
        Function("tamEkranIzniVar") {
            // canUseFullScreenIntent exists only from API 34, so older versions cannot query it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.canUseFullScreenIntent()
            } else {
                true // 14 öncesi her zaman true
            }
        }

        Function("tamEkranAyariniAc") {
            // The full-screen intent settings action also exists only from API 34, so older
            // devices get the app details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startIntentWithFallback(
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            } else {
                openAppSettings()
            }
        }

        // Bu uygulamanın sistem ayarları ekranını aç
        Function("uygulamaAyariniAc") {
            openAppSettings()
        }

        // ---- Alarm (KuryeAlarmService) ----
        Function("alarmBaslat") { teklifId: Int, baslik: String, govde: String ->
            KuryeAlarmService.start(context, teklifId, baslik, govde)
        }
        Function("alarmDurdur") {
            KuryeAlarmService.stop(context)
        }
        Function("alarmCaliyor") {
            KuryeAlarmService.isAlarmActive
        }
        Function("alarmTeklifId") {
            KuryeAlarmService.currentOfferId
        }
    }
}

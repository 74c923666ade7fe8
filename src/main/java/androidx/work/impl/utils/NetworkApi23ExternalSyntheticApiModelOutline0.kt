package androidx.work.impl.utils

import android.app.NotificationChannel
import android.app.job.JobInfo
import android.net.Uri
import android.webkit.TracingConfig
import android.webkit.WebMessage
import android.webkit.WebMessagePort

/**
 * Outlined calls to platform constructors that only exist on newer API levels,
 * so that callers don't reference those classes directly.
 */
object NetworkApi23ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createWebMessage(data: String?, ports: Array<WebMessagePort?>?): WebMessage {
        // WebMessage needs API 23.
        return WebMessage(data, ports)
    }

    @JvmStatic
    fun createTracingConfigBuilder(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    @JvmStatic
    fun createNotificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        // NotificationChannel exists only from API 26, so callers must check the SDK level first
        // or the class cannot be resolved on older devices.
        return NotificationChannel(id, name, importance)
    }

    // Intentionally empty placeholder.
    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun createTriggerContentUri(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        // TriggerContentUri needs API 24; flags are passed through without checks.
        return JobInfo.TriggerContentUri(uri, flags)
    }

    // Intentionally empty placeholder.
    @JvmStatic
    fun doNothingAgain() {}
}

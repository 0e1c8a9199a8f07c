package com.evvavik.extractor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The phone's installed apps for the tests and the start: stand-in launcher apps registered with
 * Robolectric's package manager, each with a small APK file.
 */
object StandInApps {

    fun packageOf(label: String) = "com.example." + label.lowercase()

    fun install(context: Context, vararg labels: String) {
        val packageManager = shadowOf(context.packageManager)
        labels.forEachIndexed { index, label ->
            val pkg = packageOf(label)
            val apk = File(context.cacheDir, "$pkg.apk")
            apk.writeBytes("APK of $label".toByteArray())
            val application = ApplicationInfo()
            application.packageName = pkg
            application.sourceDir = apk.path
            application.publicSourceDir = apk.path
            val activity = ActivityInfo()
            activity.packageName = pkg
            activity.name = "$pkg.Main"
            activity.nonLocalizedLabel = label
            activity.applicationInfo = application
            val info = PackageInfo()
            info.packageName = pkg
            info.versionName = "1.$index"
            info.applicationInfo = application
            packageManager.installPackage(info)
            packageManager.addOrUpdateActivity(activity)
            val launcher = IntentFilter(Intent.ACTION_MAIN)
            launcher.addCategory(Intent.CATEGORY_LAUNCHER)
            packageManager.addIntentFilterForActivity(ComponentName(pkg, activity.name), launcher)
        }
    }

    /** Runs the main looper until the loading dialog, the first that MainActivity shows, is gone. */
    fun awaitAppsLoaded() {
        val loadingDialog = ShadowDialog.getShownDialogs().first()
        idleUntil { !loadingDialog.isShowing }
    }

    /** Runs the main looper, while background loaders work, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

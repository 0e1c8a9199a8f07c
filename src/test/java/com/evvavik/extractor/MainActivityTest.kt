package com.evvavik.extractor

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun installApps() {
        // Registered before each test; the lowercase beta set against Alpha and Gamma is what the
        // ordering test checks.
        StandInApps.install(application, "beta", "Alpha", "Gamma")
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // setup runs create through resume; the wait then lets the background load close its
        // dialog before any rows are read.
        StandInApps.awaitAppsLoaded()
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)!!

    private fun shownNames(): List<String> {
        val list = list()
        // Idling first runs posted layout work, so the children match the adapter's current items;
        // only rows laid out as children are counted.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.app_name)!!.text.toString() }
    }

    private fun apkOf(label: String) =
            File(application.packageManager.getApplicationInfo(StandInApps.packageOf(label), 0).publicSourceDir)

    private fun clickRow(name: String, button: Int) {
        // A name that isn't shown gives -1, and the !! below then fails.
        val position = shownNames().indexOf(name)
        list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(button)!!.performClick()
    }

    @Test
    fun startListsLauncherAppsInComparatorOrder() {
        // The test expects a null version name not to keep Gamma off the list.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(StandInApps.packageOf("Gamma")).versionName = null
        // The order is by code point: 'P' (80) is below 'l' (108), so APK Extractor precedes
        // Alpha, and lowercase 'b' (98) follows 'G' (71).
        start()
        // The first dialog shown is the loading one, and it must be closed by now.
        assertFalse(ShadowDialog.getShownDialogs().first().isShowing)
        // The adapter's alphaComparator is case-sensitive: uppercase names come first.
        assertEquals(listOf("APK Extractor", "Alpha", "Gamma", "beta"), shownNames())
        // The copy loader started with no app shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchKeepsNamesHoldingTheTextInAnyCase() {
        start()
        val search = activity.findViewById<SearchView>(R.id.search_apps)!!
        // Only Alpha holds "al" in any case; APK Extractor, beta and Gamma don't.
        search.setQuery("AL", false)
        assertEquals(listOf("Alpha"), shownNames())
        // An empty query brings back all four rows.
        search.setQuery("", false)
        assertEquals(4, shownNames().size)
    }

    @Test
    fun openAndDetailsStartThatPackage() {
        start()
        clickRow("Gamma", R.id.btn_open)
        // nextStartedActivity pops the queue, so the details check below sees only the second
        // intent.
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(StandInApps.packageOf("Gamma"), launch.component!!.packageName)
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))

        clickRow("beta", R.id.btn_details)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:" + StandInApps.packageOf("beta")), details.data)
    }

    @Test
    fun extractCopiesTheApkAndNamesAppAndFolder() {
        // Granted before start so the extract button can write to external storage.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        start()
        clickRow("Alpha", R.id.btn_extract)
        // The copy runs off the main thread, and its toast appears only once the looper is idled.
        StandInApps.idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Alpha extracted to " + AppConstants.OUTPUT_DIR, ShadowToast.getTextOfLatestToast())
        val outDir = File(Environment.getExternalStorageDirectory().absolutePath + AppConstants.OUTPUT_DIR)
        assertArrayEquals(apkOf("Alpha").readBytes(), File(outDir, "Alpha.apk").readBytes())

        // A copy that fails, here for want of the APK, shows no toast.
        apkOf("beta").delete()
        clickRow("beta", R.id.btn_extract)
        // The test takes a blank stored app name as the sign that this copy has ended.
        StandInApps.idleUntil { activity.appNamePrefs!!.getString(AppConstants.KEY_APP_NAME).isEmpty() }
        // Still one: the toast from Alpha's copy.
        assertEquals(1, ShadowToast.shownToastCount())

        // A copy restarted by another midway leaves no file; Gamma's APK is a pipe the test feeds.
        val pipe = apkOf("Gamma")
        // The file must go before mkfifo can make a pipe at its path; this needs a host that has
        // mkfifo.
        pipe.delete()
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        clickRow("Gamma", R.id.btn_extract)
        // Opening a FIFO for writing blocks until a reader opens it, so this waits for Gamma's
        // copy to start reading. One byte keeps that copy midway while Alpha's extraction restarts
        // it, and closing the pipe lets it end.
        FileOutputStream(pipe).use {
            it.write(1)
            clickRow("Alpha", R.id.btn_extract)
            it.write(2)
        }
        // Two toasts means Alpha's second copy finished, and the Gamma copy must have left no file
        // behind.
        StandInApps.idleUntil { ShadowToast.shownToastCount() == 2 && outDir.list()!!.toList() == listOf("Alpha.apk") }
    }

    @Test
    fun missingPermissionIsRequestedThenExplainedWithSettingsLink() {
        start()
        // The first start asks for storage permission, since the test grants none.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Asked once before and no rationale: the next start explains it in a dialog.
        shadowOf(application).clearNextStartedActivities()
        // Clears the first start's dialogs, so the search below sees only those of the second
        // start.
        ShadowDialog.reset()
        start()
        // The dialog picked is the AlertDialog whose positive button is visible.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .first { it.getButton(DialogInterface.BUTTON_POSITIVE).visibility == View.VISIBLE }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        // The settings page opened must be this app's own details page.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + activity.packageName), settings.data)
        assertEquals(activity.getString(R.string.str_grant_storage_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adWaitPausesWithTheActivityAndClosesAfterFiveRetries() {
        start()
        // Taken right after start, the latest dialog is the ad wait dialog.
        val adWait: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(adWait.isShowing)

        controller.pause()
        // Ten paused seconds leave it open, so the wait doesn't advance while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(adWait.isShowing)

        controller.resume()
        // After resuming, it is still open at 5.5 seconds and gone by 6.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertTrue(adWait.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(adWait.isShowing)
    }

    @Test
    fun secondBackPressLeaves() {
        start()
        // The first press only warns with a toast.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.str_finish), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

/*
 * Shows the device's launcher apps in a searchable list and copies a chosen app's installed
 * package file to external storage, with a banner ad and a timed interstitial ad at start. Two
 * loaders do the work off the main thread. One builds the sorted app list into AppRepository,
 * after which the activity refills the adapter and hides its loading dialog. The other copies one
 * package file described by a Bundle and reports success as a Boolean. Row actions arrive through
 * AppActionListener as adapter positions, and an extraction stores the app name in a
 * PreferenceStore so the copy callback can show it when the copy finishes; a 1000 ms countdown,
 * paused and resumed with the activity, waits for the interstitial and retries a few times before
 * giving up.
 */
package com.evvavik.extractor

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.LoaderManager
import android.support.v4.content.AsyncTaskLoader
import android.support.v4.content.ContextCompat
import android.support.v4.content.Loader
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import java.util.Comparator

class MainActivity : AppCompatActivity(), SearchView.OnQueryTextListener, AppActionListener {

    /**
     * Time of the last back press that showed the exit toast; a second press within 2500 ms of it
     * closes the activity.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Counts the countdowns that ended with no interstitial loaded; after the sixth, waiting
     * stops.
     */
    private var retryCount: Int = 0

    private var recyclerView: RecyclerView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Non-cancelable loading dialog, shown from onCreate until the app list loader finishes.
     */
    private var progressDialog: AlertDialog? = null
    private var appNamePreferenceStore: PreferenceStore? = null
    /**
     * Holds only the flag recording that storage permission was already requested, which picks
     * between the system prompt and the settings dialog.
     */
    private var permissionPreferenceStore: PreferenceStore? = null
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * True from the start of an interstitial countdown until its onFinish; onResume uses it to
     * restart a countdown that onPause cancelled.
     */
    private var timerPending: Boolean = false
    /**
     * Milliseconds left on the current countdown, updated on every 50 ms tick so a resumed
     * countdown continues from where it paused.
     */
    private var remainingInterstitialTime: Long = 0
    /**
     * Spinner dialog shown while waiting for the interstitial; lateinit, assigned at the end of
     * onCreate.
     */
    private lateinit var adProgressDialog: Dialog
    private var countdownTimer: CountDownTimer? = null

    /**
     * Case-sensitive name order given to the adapter: String.compareTo puts every uppercase letter
     * before any lowercase one, so "Zoo" sorts ahead of "apple".
     */
    private val alphaComparator: Comparator<AppInfo> = Comparator { appVal, anotherAppVal ->
        appVal.name.compareTo(anotherAppVal.name)
    }
    private val appsAdapter: AppListAdapter = AppListAdapter(this, alphaComparator)
    /**
     * PERMISSION_CODE tags the runtime storage request and SETTINGS_CODE the app settings screen;
     * the two loader ids keep the loaders apart in the LoaderManager.
     */
    private val PERMISSION_CODE = 5
    private val SETTINGS_CODE = 10
    private val appsLoaderId = 100
    private val copyLoaderId = 200

    /**
     * Orders apps by name ignoring case, so "apple" comes before "Zoo"; used to sort the loaded
     * list.
     */
    private class PackageItemInfoLabelComparator : Comparator<AppInfo> {
        override fun compare(object1: AppInfo?, object2: AppInfo?): Int {
            return String.CASE_INSENSITIVE_ORDER.compare(object1?.name, object2?.name)
        }
    }

    /**
     * Builds the app list on a background thread and publishes it to AppRepository; the Boolean
     * result is only a completion flag, since the list itself travels through the repository.
     */
    class InstalledAppsLoader(context: Context, private val packageManager: PackageManager) : AsyncTaskLoader<Boolean>(context) {

        override fun loadInBackground(): Boolean {
            return loadInstalledApps()
        }

        /**
         * An AsyncTaskLoader does no work on start by itself; forceLoad here runs loadInBackground
         * each time the loader starts.
         */
        override fun onStartLoading() {
            super.onStartLoading()
            forceLoad()
        }

        /**
         * Each launcher activity becomes one entry, so a package with two launcher activities
         * appears twice. Ids are handed out in query order before sorting, so an id need not match
         * the sorted position: the first activity returned gets 0 even if it sorts last.
         */
        fun loadInstalledApps(): Boolean {

            val mainIntent = Intent(Intent.ACTION_MAIN)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            var resolveInfos: List<ResolveInfo>
            var _id: Int = 0

            val appsList = arrayListOf<AppInfo>()

            resolveInfos = packageManager.queryIntentActivities(mainIntent, 0)

            var appName: String
            var pkgName: String
            var appIcon: Drawable?
            var appPath: String
            var appVersion: String

            for (resolveInfo in resolveInfos) {
                // Cancellation is checked once per app, and a cancelled run leaves AppRepository
                // unchanged.
                if (isLoadInBackgroundCanceled) return false

                pkgName = resolveInfo.activityInfo.packageName
                appName = resolveInfo.loadLabel(packageManager).toString()
                appIcon = resolveInfo.loadIcon(packageManager)
                appPath = resolveInfo.activityInfo.applicationInfo.publicSourceDir

                val pinfo = packageManager.getPackageInfo(pkgName, 0)

                // A package with no version name gets an empty string.
                appVersion = pinfo.versionName ?: ""

                appsList.add(AppInfo(_id++, appName, pkgName, appIcon,appPath,appVersion))
            }

            Collections.sort(appsList, PackageItemInfoLabelComparator())

            // The repository's list is replaced only here, after the whole list is built and
            // sorted.
            AppRepository.appsList = appsList
            return true
        }

    }

    inner class InstalledAppsLoaderCallbacks(private val context: Context) : LoaderManager.LoaderCallbacks<Boolean> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> {
            return InstalledAppsLoader(context, this@MainActivity.packageManager)
        }

        /**
         * The result flag is ignored: the adapter is refilled from AppRepository either way and
         * the loading dialog is hidden.
         */
        override fun onLoadFinished(loader: Loader<Boolean>?, data: Boolean?) {
            rebuildAppList()
            updateLoadingDialog(false)
        }

        override fun onLoaderReset(loader: Loader<Boolean>?) {
        }

    }

    /**
     * Copies one installed package file, given by EXTRA_APP_PATH, into OUTPUT_DIR under external
     * storage as EXTRA_APP_NAME plus APK_SUFFIX; returns true only once the finished copy has been
     * renamed into place.
     */
    class ApkCopyLoader(context: Context, private val dataBundle: Bundle?) : AsyncTaskLoader<Boolean>(context) {

        override fun loadInBackground(): Boolean {
            return copyApk()
        }

        override fun onStartLoading() {
            super.onStartLoading()
            forceLoad()
        }

        fun copyApk(): Boolean {
            val appName = dataBundle?.getString(AppConstants.EXTRA_APP_NAME)
            val appPath = dataBundle?.getString(AppConstants.EXTRA_APP_PATH)

            // A missing Bundle or key gives false at once. This is the case for the loader
            // onCreate creates with null arguments, so its callback shows nothing.
            if (appName == null || appPath == null)
                return false

            val inputFile = File(appPath)
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            val outDir = File(externalStorageDirectory.absolutePath + AppConstants.OUTPUT_DIR)
            // mkdir makes only the last directory level and does nothing if it already exists; if
            // the directory cannot be made, the temporary file creation below throws and the
            // method returns false.
            outDir.mkdir()

            var inputStream: FileInputStream? = null
            var outputStream: FileOutputStream? = null
            var partFile: File? = null
            try {
                val outFileName = appName + AppConstants.APK_SUFFIX
                val outFile = File(outDir, outFileName)

                inputStream = FileInputStream(inputFile)
                // The copy is written to a file of its own, which takes the final name only once
                // it is complete.
                partFile = File.createTempFile(outFileName, null, outDir)
                outputStream = FileOutputStream(partFile)

                val buffer = ByteArray(1024)
                // Starts at 1 only so the loop body runs the first time. A 2500-byte file is read
                // as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
                var size: Int = 1

                while (size > 0) {
                    size = inputStream.read(buffer)
                    // read() returns -1 at the end of the stream
                    if (size > 0) outputStream.write(buffer, 0, size)

                    // Cancellation is checked after each 1 KB chunk, so it takes effect within one
                    // chunk.
                    if (isLoadInBackgroundCanceled) {
                        inputStream.close()
                        outputStream.close()
                        // A cancelled copy deletes what it wrote so far and reports false.
                        partFile.delete()
                        return false
                    }
                }

                inputStream.close()
                outputStream.close()
                // Both streams are closed before the rename so the temporary file is complete when
                // it takes the final name; a failed rename reports false.
                if (!partFile.renameTo(outFile)) return false
            } catch (exception: Exception) {
                // Any failure, including an input or temporary file that will not open, closes
                // whatever was opened and removes the partial file.
                exception.printStackTrace()
                inputStream?.close()
                outputStream?.close()
                partFile?.delete()
                return false
            }
            return true
        }

    }

    /**
     * Declared inner so onLoadFinished can reach appNamePrefs and showExtractSuccess on the
     * activity.
     */
    inner class ApkCopyLoaderCallbacks(private val context: Context) : LoaderManager.LoaderCallbacks<Boolean> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> {
            // The args Bundle from initLoader or restartLoader goes straight to the loader;
            // onCreate passes null.
            return ApkCopyLoader(context, args)
        }

        override fun onLoadFinished(loader: Loader<Boolean>?, data: Boolean?) {
            // Success is shown only for a copy that worked, from the stored name, which is then
            // cleared so a redelivered result (for example after a configuration change) finds a
            // blank name and shows nothing.
            if (data == true) showExtractSuccess(appNamePrefs!!.getString(AppConstants.KEY_APP_NAME))
            appNamePrefs!!.putString(AppConstants.KEY_APP_NAME, "")
        }

        override fun onLoaderReset(loader: Loader<Boolean>?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)

        appNamePreferenceStore = PreferenceStore(this)
        permissionPreferenceStore = PreferenceStore(this)

        val searchApps = findViewById<SearchView>(R.id.search_apps)
        searchApps.setOnQueryTextListener(this)

        coordinatorLayout = findViewById(R.id.coordinator_layout)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = appsAdapter
        // Fills the list from whatever AppRepository already holds, so previously loaded apps show
        // at once while the loader refreshes them.
        rebuildAppList()

        val progressDlgBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        progressDlgBuilder.setView(R.layout.progress_layout)
        progressDialog = progressDlgBuilder.create()
        progressDialog!!.setCancelable(false)
        // The dialog stays up until InstalledAppsLoaderCallbacks.onLoadFinished hides it.
        updateLoadingDialog(true)

        checkStoragePermission()

        // initLoader reuses an existing loader with the same id, so after a configuration change a
        // running or finished load is reconnected rather than started again.
        LoaderManager.getInstance(this).initLoader(appsLoaderId, null, InstalledAppsLoaderCallbacks(this))
        // Registering the copy callbacks here lets a copy still running after a configuration
        // change report to the new activity.
        LoaderManager.getInstance(this).initLoader(copyLoaderId, null, ApkCopyLoaderCallbacks(this))

        mInterstitialAd= InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Closing the interstitial also closes the waiting dialog.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                adProgressDialog.dismiss()
            }
        }

        val mAdView = findViewById<AdView>(R.id.adview)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Starts the first 1000 ms countdown. Its onFinish uses adProgressDialog, which is set
        // below, before onCreate returns and so before the countdown can finish.
        loadInterstitialAd()

        // showProgressDialog also shows the dialog, so it is on screen from startup until an ad is
        // shown or closed, or waiting stops.
        adProgressDialog = showProgressDialog(this,getString(R.string.str_ad_ment),getString(R.string.str_ad_title))
        adProgressDialog.setCancelable(false)
    }

    val settingsRequestCode: Int       //getter
        get() {
            return SETTINGS_CODE
        }

    val appNamePrefs: PreferenceStore?    //getter
        get() {
            return appNamePreferenceStore
        }

    /**
     * Positions index the adapter's current items, which are the filtered list after a search, not
     * AppRepository.
     */
    override fun launchApp(position: Int) {
        val appDetails = appsAdapter.getItems()[position]
        try {
            startActivity(packageManager.getLaunchIntentForPackage(appDetails.packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }


    override fun showAppDetails(position: Int) {
        val appDetails = appsAdapter.getItems()[position]
        val intent  = Intent()
        intent.action   = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data     = Uri.fromParts("package", appDetails.packageName, null)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * The name is saved before the copy starts so ApkCopyLoaderCallbacks can show it on success,
     * even in a new activity instance.
     */
    override fun extractApp(position: Int) {
        val appDetails = appsAdapter.getItems()[position]

        appNamePreferenceStore!!.putString(AppConstants.KEY_APP_NAME, appDetails.name)

        val dataBundle = Bundle()
        dataBundle.putString(AppConstants.EXTRA_APP_NAME, appDetails.name)
        dataBundle.putString(AppConstants.EXTRA_APP_PATH, appDetails.sourceDir)

        startExtraction(dataBundle)
    }

    /**
     * Once the copy loader exists, restartLoader is needed because initLoader would reuse it and
     * ignore the new Bundle. The first extraction after onCreate already takes the restart branch,
     * since onCreate created the loader.
     */
    fun startExtraction(data: Bundle) {
        checkStoragePermission()

        val copyLoader = LoaderManager.getInstance(this).getLoader<Boolean>(copyLoaderId)
        if (copyLoader == null) {
            LoaderManager.getInstance(this).initLoader(copyLoaderId, data, ApkCopyLoaderCallbacks(this))
        } else {
            LoaderManager.getInstance(this).restartLoader(copyLoaderId, data, ApkCopyLoaderCallbacks(this))
        }
    }

    private fun rebuildAppList() {
        val appsList = AppRepository.getAppList()
        appsAdapter.setItems(appsList)
        appsAdapter.notifyDataSetChanged()
    }

    /**
     * Acts only when the permission is missing. The first time, the flag is false and the system
     * prompt appears. When a rationale is due, the prompt is shown again. Otherwise, once the flag
     * is set, a dialog offers the app's settings screen instead. The flag is set after every check
     * that finds the permission missing.
     */
    private fun checkStoragePermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_CODE)
            } else {
                if (permissionPreferenceStore!!.getBoolean(AppConstants.KEY_PERMISSION_ASKED)) {
                    val permissionDialogBuilder = AlertDialog.Builder(this)
                    permissionDialogBuilder.setTitle(getString(R.string.str_storage_permision))
                    permissionDialogBuilder.setMessage(getString(R.string.str_app_needs_storage_permission))
                    permissionDialogBuilder.setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
                        dialog.cancel()
                        openAppSettingsForResult(settingsRequestCode,
                                getString(R.string.str_grant_storage_permission))
                    }
                    permissionDialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                        dialog.cancel()
                    }
                    permissionDialogBuilder.show()
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_CODE)
                }
            }
            permissionPreferenceStore!!.putBoolean(AppConstants.KEY_PERMISSION_ASKED, true)
        }
    }

    /**
     * Opens this app's own details page in system settings and shows the message as a long toast.
     */
    private fun openAppSettingsForResult(requestCode: Int, message: String) {
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        appSettingsIntent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(appSettingsIntent, requestCode)
        Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * A null query is treated as empty, which matches every app. Example: "cam" keeps "Camera" and
     * "My Camera" but drops "Gallery".
     */
    override fun onQueryTextChange(query: String?): Boolean {
        val filteredAppList = query?.let {
            filterApps(AppRepository.getAppList(), query)
        } ?: filterApps(AppRepository.getAppList(), "")

        appsAdapter.replaceItems(filteredAppList)
        recyclerView?.scrollToPosition(0)
        return true
    }

    /**
     * Case-insensitive substring match on the name, lowercased in the default locale; the input
     * order is kept.
     */
    private fun filterApps(appList: List<AppInfo>, query: String): List<AppInfo> {
        var queryStr = query.toLowerCase()
        val filteredList: MutableList<AppInfo> = arrayListOf()

        appList.forEach { app ->
            val appName = app.name.toLowerCase()
            if (appName.contains(queryStr)) {
                filteredList.add(app)
            }
        }
        return filteredList
    }

    /**
     * Returning false leaves submit handling to the SearchView; filtering already happens on each
     * text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Always builds the spinner style.
     */
    private fun showProgressDialog(context: Context, message: CharSequence? = null, title: CharSequence? = null, completeMessage: ((progressDialog: ProgressDialog) -> Unit)? = null): ProgressDialog {
        return createProgressDialog(context, true, message, title, completeMessage)
    }

    /**
     * The indeterminate flag picks the style: true gives a spinner, false a horizontal bar.
     */
    private fun createProgressDialog(context: Context, indeterminate: Boolean, message: CharSequence?, title: CharSequence?, completeMessage: ((progressDialog: ProgressDialog) -> Unit)?): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.isIndeterminate = indeterminate
        if (!indeterminate)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        if (message != null)
            progressDialog.setMessage(message)

        if (title != null)
            progressDialog.setTitle(title)

        // completeMessage lets the caller adjust the dialog before it is shown.
        completeMessage?.invoke(progressDialog)
        progressDialog.show()
        return progressDialog
    }

    private fun updateLoadingDialog(display: Boolean) {
        if (display) progressDialog!!.show()
        else progressDialog!!.dismiss()
    }

    /**
     * Runs when each countdown ends. Each miss increments retryCount and starts another load and
     * countdown. The sixth miss cancels the timer and closes the waiting dialog, so the wait lasts
     * at most about six countdowns.
     */
    private fun showInterstitialOrFinish() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
            adProgressDialog.dismiss()
        } else {
            if (++retryCount > 5) {
                countdownTimer?.cancel()
                adProgressDialog.dismiss()
            } else {
                loadInterstitialAd()
            }
        }
    }

    private fun loadInterstitialAd() {
        // A request is sent only when none is in flight and no ad is ready, so retries do not
        // stack requests; the countdown restarts either way.
        if (!mInterstitialAd.isLoading && !mInterstitialAd.isLoaded) {
            val adRequest = AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest)
        }
        startCountdown(1000)
    }

    private fun startCountdown(time: Long) {
        timerPending = true
        remainingInterstitialTime = time;
        createCountdown(time);
        countdownTimer?.start()
    }

    /**
     * Any earlier timer is cancelled first so only one countdown runs at a time.
     */
    private fun createCountdown(millis: Long) {
        countdownTimer?.cancel();
        countdownTimer = object : CountDownTimer(millis, 50) {
            override fun onTick(millisUntilFinished: Long) {
              remainingInterstitialTime = millisUntilFinished;
            }

            override fun onFinish() {
               timerPending = false;
               showInterstitialOrFinish();
            }
        };
    }

    /**
     * Cancelling here keeps the ad from being shown while the activity is not in front;
     * timerPending stays true so onResume can continue the countdown.
     */
    override fun onPause() {
        countdownTimer?.cancel();
        super.onPause()
    }

    override fun onResume() {
        super.onResume();
        // Example: paused with 400 ms left, the activity resumes with a fresh 400 ms countdown.
        if (timerPending) startCountdown(remainingInterstitialTime);
    }

    override fun onDestroy() {
        // Both dialogs are dismissed before the activity goes away so they do not outlive its
        // window.
        progressDialog?.dismiss()
        adProgressDialog.dismiss()
        super.onDestroy()
    }
    /**
     * Example: a press at 0 ms shows the toast; a second press at 2000 ms exits; a second press at
     * 3000 ms instead shows the toast again and restarts the 2500 ms window.
     */
    override fun onBackPressed() {
        val now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2500) {
            Toast.makeText(this, getString(R.string.str_finish), Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Blank or whitespace-only names show nothing, which is how a cleared stored name suppresses
     * the toast.
     */
    fun  showExtractSuccess(appName: String) {
        if (appName.trim().length >= 1) {
            Toast.makeText(this, getString(R.string.str_app_extract_success, appName, AppConstants.OUTPUT_DIR), Toast.LENGTH_LONG).show()
        }
    }

}

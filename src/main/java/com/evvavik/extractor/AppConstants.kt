/*
 * Names the intent extras and preference keys, and the output folder and suffix that an extracted
 * APK's path is built from.
 */
package com.evvavik.extractor

object AppConstants {
    const val EXTRA_APP_NAME = "extra_app_name"
    const val EXTRA_APP_PATH = "extra_app_path"
    const val KEY_APP_NAME = "key_app_name"
    const val KEY_PERMISSION_ASKED = "key_permission_asked"
    // Appended to the external storage path.
    const val OUTPUT_DIR = "/ExtractedApks/"
    const val APK_SUFFIX = ".apk"
}

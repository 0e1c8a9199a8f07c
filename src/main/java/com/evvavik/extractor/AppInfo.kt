package com.evvavik.extractor

import android.graphics.drawable.Drawable

/**
 * One launcher entry: its label, package, icon, APK path and version name.
 */
data class AppInfo(val id: Int, val name: String, val packageName: String, val icon: Drawable?,
                   val sourceDir: String, val version: String)

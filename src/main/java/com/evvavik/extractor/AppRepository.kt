package com.evvavik.extractor

/**
 * Holds the launcher apps that InstalledAppsLoader read last.
 */
object AppRepository {
    var appsList: List<AppInfo> = emptyList()

    fun getAppList(): List<AppInfo> {
        return appsList
    }
}

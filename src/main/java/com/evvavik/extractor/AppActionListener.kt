package com.evvavik.extractor

/**
 * The actions of one row in the app list, each given the row's position.
 */
interface AppActionListener {
    fun launchApp(position: Int)
    fun showAppDetails(position: Int)
    fun extractApp(position: Int)
}

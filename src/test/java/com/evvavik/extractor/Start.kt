package com.evvavik.extractor

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android would, on a phone whose launcher apps are the stand-ins, and prints
 * the rows the list shows. Run with `mvn test -Dtest=Start`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        StandInApps.install(RuntimeEnvironment.getApplication(), "Notes", "camera", "Maps")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandInApps.awaitAppsLoaded()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for (index in 0 until list.childCount) {
            val row = list.getChildAt(index)
            println(row.findViewById<TextView>(R.id.app_name).text.toString() + "  " +
                    row.findViewById<TextView>(R.id.app_version).text)
        }
    }
}

/*
 * Keeps a sorted copy of the app list and binds each row's icon, label and version from it. Rows
 * inflate from app_row, and their three buttons report the holder's current adapter position. The
 * listener must therefore index the adapter's own sorted list from getItems, not the list that was
 * passed in. Callers change the data through replaceItems, which also redraws.
 */
package com.evvavik.extractor

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.util.Comparator

/**
 * Shows the apps in the comparator's order; each row's buttons call the listener with its position.
 */
class AppListAdapter(private val listener: AppActionListener, private val comparator: Comparator<AppInfo>)
    : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    /**
     * Set only through setItems, so it stays in comparator order; row positions index this list.
     */
    private var apps: List<AppInfo> = emptyList()

    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.app_icon)
        val name: TextView = view.findViewById(R.id.app_name)
        val version: TextView = view.findViewById(R.id.app_version)

        init {
            // adapterPosition is read at click time, so it follows moves; it is
            // RecyclerView.NO_POSITION (-1) while the row is pending removal.
            view.findViewById<Button>(R.id.btn_open).setOnClickListener { listener.launchApp(adapterPosition) }
            view.findViewById<Button>(R.id.btn_details).setOnClickListener { listener.showAppDetails(adapterPosition) }
            view.findViewById<Button>(R.id.btn_extract).setOnClickListener { listener.extractApp(adapterPosition) }
        }
    }

    fun getItems(): List<AppInfo> {
        return apps
    }

    fun setItems(items: List<AppInfo>) {
        // sortedWith builds a new list, so later changes to items don't reach the adapter; nothing
        // is redrawn here.
        apps = items.sortedWith(comparator)
    }

    fun replaceItems(items: List<AppInfo>) {
        setItems(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.app_row, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.name
        holder.version.text = app.version
    }

    override fun getItemCount(): Int {
        return apps.size
    }
}

package com.daltatro.android.ipclient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

/*
Adapter class to interface the RecyclerView and the underlying list of blacklisted apps

*/

class BlacklistAdapter: RecyclerView.Adapter<BlacklistAdapter.ViewHolder>() {
    /**
     * All three must be assigned before the adapter is attached, or binding throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataSet:MutableList<AppEntry>
    lateinit var navController:NavController
    lateinit var mainAct:AmiVpnClient
    var wasChanged=false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val blacklistImage: ImageView = itemView.findViewById(R.id.blacklistImage)
        val blacklistLabel: TextView = itemView.findViewById(R.id.blacklistItemName)
        val deleteButton: Button = itemView.findViewById(R.id.blacklistDeleteButton)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.blacklist_item, viewGroup, false)


        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        with(viewHolder) {
            blacklistLabel.text = dataSet[position].appName
            blacklistImage.setImageDrawable(dataSet[position].appIcon)
            deleteButton.setOnClickListener {
                // Use the holder's current position, not the bound one, which is stale after
                // earlier removals shift the list. A row already being removed has none.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                dataSet.removeAt(position)
                notifyItemRemoved(position)
                // The flag goes to the activity's private preferences and is written only while
                // wasChanged is false.
                if(!wasChanged) {
                    val prefs = mainAct.getPreferences(Context.MODE_PRIVATE)
                    val editor=prefs.edit()
                    editor.putBoolean("blacklistChanged", true)
                    editor.apply()

                }
            }
        }
    }

    override fun getItemCount() = dataSet.size



}

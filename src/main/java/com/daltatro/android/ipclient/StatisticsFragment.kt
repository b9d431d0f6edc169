/*
 * Shows the statistics form and keeps the activity's statShown flag true until this fragment is
 * destroyed. The Handler and Runnable live on the activity and are created only if absent, so
 * later instances reuse them. Each view creation posts the runnable, which sends message 0 to the
 * activity's Handler, where the actual refresh is handled.
 */
package com.daltatro.android.ipclient

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

class StatisticsFragment : Fragment() {
    lateinit var mainAct : AmiVpnClient
    private lateinit var view : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = inflater.inflate(R.layout.stat_form, container, false)
        mainAct = activity as AmiVpnClient
        mainAct.supportActionBar?.subtitle = mainAct.amiGetConnectedUser()
        mainAct.statShown = true
        view.findViewById<Button>(R.id.stat_clear).setOnClickListener {
            mainAct.amiClearStatistics()
        }
        if ( mainAct.statTimer == null)
            // Built on the calling thread's looper, the main thread here, with the activity as its
            // callback.
            mainAct.statTimer = Handler(mainAct)
        // Asks the activity's handler to refresh the statistics
        if ( mainAct.statRunnable == null)
            mainAct.statRunnable = Runnable {
                // Drops any other queued copies of this runnable, so posts stacked up by repeated
                // view creation collapse into one message.
                mainAct.statTimer?.removeCallbacks(mainAct.statRunnable!!)
                mainAct.statTimer?.sendEmptyMessage(0)
            }
        // Posting rather than calling directly makes the refresh run after onCreateView returns.
        mainAct.statTimer?.postDelayed(mainAct.statRunnable!!, 1)

        return view
    }

    override fun onDestroy() {
        mainAct.statShown = false
        super.onDestroy()
    }
}

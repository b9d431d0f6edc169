/*
 * Launches the main activity under Robolectric after Host starts the fpsu, crmk and rkl servers.
 * If the activity is already finishing, it fails with the latest toast. Otherwise it prints every
 * visible, non-empty text in the window by walking the view tree depth first.
 */
package com.daltatro.android.ipclient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): runs the launcher activity under Robolectric with the host's part done by Host, the
 * stand-in servers listening, and prints what the main screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        for (String role : new String[] {"fpsu", "crmk", "rkl"}) Host.startServer(role);
        AmiVpnClient client = Host.launch().get();
        // A client that quits at start-up leaves only its toast as the reason, so that text goes
        // into the error.
        if (client.isFinishing())
            throw new AssertionError("IP client quit: " + ShadowToast.getTextOfLatestToast());
        StringBuilder screen = new StringBuilder("IP client main screen:\n");
        texts(client.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree, so text inside a hidden container is
        // never printed, even if the child itself is visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}

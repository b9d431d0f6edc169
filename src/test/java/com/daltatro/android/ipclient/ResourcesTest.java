/*
 * Checks under Robolectric that every layout, the two menus and three preference screens inflate
 * inside a launched AmiVpnClient, and that menus and screens hold the expected number of items.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every layout, menu and preference screen of the app inflates with the app's theme (sett_form is opened by no job). */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutsMenusAndPreferenceScreensInflate() {
        AmiVpnClient client = Host.launch().get();
        LayoutInflater inflater = LayoutInflater.from(client);
        int[] layouts = {R.layout.applist_fragment, R.layout.applist_item, R.layout.bio_form, R.layout.blacklist_fragment,
                R.layout.blacklist_item, R.layout.main_fragment, R.layout.sett_form, R.layout.stat_form,
                R.layout.toast_form, R.layout.user_item, R.layout.users_fragment};
        // Each layout is inflated against a new FrameLayout without attaching, so layout params
        // resolve but no view tree is changed.
        for (int layout : layouts) assertNotNull(inflater.inflate(layout, new FrameLayout(client), false));
        PopupMenu menu = new PopupMenu(client, new FrameLayout(client));
        menu.inflate(R.menu.user_add_menu);
        menu.inflate(R.menu.user_menu);
        // Both menus inflate into the same PopupMenu, so 6 is their combined item count.
        assertEquals(6, menu.getMenu().size());
        PreferenceManager prefs = new PreferenceManager(client);
        int[] screens = {R.xml.preferences, R.xml.app_preferences, R.xml.user_preferences};
        int[] counts = {7, 7, 7};
        // getPreferenceCount counts only the direct children of each inflated root screen, 7 for
        // each of the three.
        for (int i = 0; i < screens.length; i++)
            assertEquals(counts[i], prefs.inflateFromResource(client, screens[i], null).getPreferenceCount());
    }
}

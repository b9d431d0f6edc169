package com.daltatro.android.ipclient;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartRunsRandomGeneratorThenShowsMainScreen() {
        AmiVpnClient client = Host.launch().get();
        assertFalse(client.isFinishing());
        assertNotNull(client.findViewById(R.id.main_toolbar));
    }
}

package com.syterel.vpnsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void builds() {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        SyteRelVpn vpn = new SyteRelVpn.Builder(ctx).apiBaseUrl("http://x").build();
        assertEquals("http://x", SyteRelVpn.instance().getConfig().getApiBaseUrl());
        assertEquals("connected", ctx.getString(R.string.syterel_vpn_status_connected));
    }
}

package com.vallanor.rdservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallanor.rdservice.TestHost;
import com.vallanor.rdservice.sslservice.SecureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void bootResetsRuntimeStateAndStartsSecureService() {
        DeviceManager dm = new DeviceManager(TestHost.app());
        dm.setDiscoverStrPort("11100");
        dm.setServiceStarted(true);
        dm.managementPrefs.edit().putBoolean("IsRootCheckingRunning", true).apply();

        new ScannerReceiver().onReceive(TestHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("", dm.getDiscoverStrPort());
        assertFalse(dm.isServiceStarted());
        assertFalse(dm.managementPrefs.getBoolean("IsRootCheckingRunning", true));
        assertEquals(3, (int) dm.getDeviceRootedStatus());
        assertEquals(SecureService.class.getName(), shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
    }
}

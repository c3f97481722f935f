package com.vallanor.rdservice.sslservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.vallanor.rdservice.HomeActivity;
import com.vallanor.rdservice.RDServiceActivity;
import com.vallanor.rdservice.TestHost;
import com.vallanor.rdservice.receiver.EventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.device.DeviceManager;

/** Browsers' requests to the local RD service, over a real socket to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SecureServiceTest {
    private ServiceController<SecureService> service;
    private Intent started;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        // Destroys the service a test started, so no service outlives its test.
        if (service != null)
            service.destroy();
    }

    private int startService() {
        service = Robolectric.buildService(SecureService.class).create().startCommand(0, 1);
        // Returns the port actually bound, which is past FIRST_PORT when that one is taken.
        return service.get().serverSocket.getLocalPort();
    }

    /** Sends one request and, as the system would, starts the activity the service asks for. */
    private String send(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes(UTF_8));
            InputStream in = socket.getInputStream();
            // The service answers only after RDServiceActivity replies, so the loop starts the
            // requested activity itself. It runs up to 250 rounds of 20 ms, about 5 s, matching
            // the read timeout.
            for (int i = 0; i < 250 && in.available() == 0; i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
                // Only the service's BROWSE activities are started. Other activity starts are left
                // alone.
                if (next != null && String.valueOf(next.getAction()).startsWith("VALLANOR.MFS100.BROWSE")) {
                    started = next;
                    Robolectric.buildActivity(RDServiceActivity.class, next).setup();
                }
                Thread.sleep(20);
            }
            // readAllBytes returns once the service closes the connection, or throws after the 5 s
            // socket timeout.
            String response = new String(in.readAllBytes(), UTF_8);
            System.out.println(request.split(" ")[0] + " ->\n" + response);
            return response;
        }
    }

    @Test
    public void discoveryAnswersRdServiceXmlAndHomeShowsPort() throws Exception {
        // An empty stored port lets the home screen show the port the service picks.
        new DeviceManager(TestHost.app()).setDiscoverStrPort("");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int port = startService();
        ShadowLooper.idleMainLooper();
        // Home shows the port once the service has started and the main looper has run.
        assertEquals("http://127.0.0.1:" + port, home.urlText.getText().toString());

        // Discovery uses the custom RDSERVICE method, not GET.
        String response = send(port, "RDSERVICE / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.contains("Content-Type: text/xml"));
        assertTrue(response, response.contains("<RDService "));
        // Discovery starts the activity with TYPE 1. Device info uses 2.
        assertEquals(1, started.getIntExtra("TYPE", 0));
    }

    @Test
    public void deviceInfoRequestReachesActivityAndItsAnswerComesBack() throws Exception {
        String response = send(startService(), "DEVICEINFO /rd/info HTTP/1.1\r\n\r\n");
        assertEquals("VALLANOR.MFS100.BROWSE.INFO", started.getAction());
        assertEquals(2, started.getIntExtra("TYPE", 0));
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.contains("<DeviceInfo "));
    }

    @Test
    public void captureHandsPidOptionsOnAndReturnsPidData() throws Exception {
        String pidOptions = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" timeout=\"1000\"/></PidOptions>";
        // Content-Length counts characters here, which equals bytes because the XML is ASCII.
        String response = send(startService(), "CAPTURE /rd/capture HTTP/1.1\r\nContent-Length: " + pidOptions.length() + "\r\n\r\n" + pidOptions);
        assertEquals("VALLANOR.MFS100.BROWSE.CAPTURE", started.getAction());
        assertEquals(pidOptions, started.getStringExtra("PID_OPTIONS"));
        assertTrue(response, response.contains("<PidData"));
    }

    @Test
    public void preflightGetsCorsHeadersAndUnknownMethodIsRefused() throws Exception {
        int port = startService();
        // A preflight is answered directly with a wildcard origin and the three custom methods,
        // and starts no activity.
        String preflight = send(port, "OPTIONS / HTTP/1.1\r\nOrigin: https://example.org\r\nAccess-Control-Request-Method: DEVICEINFO\r\n\r\n");
        assertTrue(preflight, preflight.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Methods: RDSERVICE, DEVICEINFO, CAPTURE"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Headers: Content-Type"));
        // Any other method gets 405. Neither request starts an activity.
        assertTrue(send(port, "DELETE / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
        assertNull(started);
    }

    @Test
    public void startSchedulesEventReceiverEveryReInitTimeHours() {
        startService();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats every 24 hours.
        assertEquals(24 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(EventReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void takenPortMovesServiceToNextPort() throws Exception {
        // Holding FIRST_PORT on loopback makes the service bind the next port, also on loopback,
        // and store that port for discovery.
        try (ServerSocket taken = new ServerSocket(SecureService.FIRST_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = startService();
            assertEquals(SecureService.FIRST_PORT + 1, port);
            assertTrue(service.get().serverSocket.getInetAddress().isLoopbackAddress());
            assertEquals(String.valueOf(port), new DeviceManager(TestHost.app()).getDiscoverStrPort());
        }
    }
}

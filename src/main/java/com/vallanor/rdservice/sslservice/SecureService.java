package com.vallanor.rdservice.sslservice;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.vallanor.rdservice.R;
import com.vallanor.rdservice.RDServiceActivity;
import com.vallanor.rdservice.receiver.EventReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import server.CallbackHolder;

/**
 * The local RD service for browsers, kept in the foreground with its notification. It serves HTTP on
 * 127.0.0.1, on the first free port from 11100 to 11120: the methods RDSERVICE, DEVICEINFO and CAPTURE
 * (a PidOptions body) are handed to RDServiceActivity, whose answer is the response body.
 */
public class SecureService extends Service {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Ports 11100 to 11120 inclusive, 21 tries in all. TIMEOUT_SECONDS limits each wait for
     * RDServiceActivity's answer.
     */
    public static final int FIRST_PORT = 11100, LAST_PORT = 11120, TIMEOUT_SECONDS = 120;
    public ServerSocket serverSocket;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later the channel must exist before startForeground; older versions
        // ignore the id.
        String channelId = getString(R.string.mantra_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("RD Service is running")
                .build());

        // Silent re-registration and old-log cleanup every PolicyConfig.reInitTime hours
        try {
            // reInitTime is in hours, so "6" gives 6 × 3,600,000 ms, and the first alarm fires one
            // interval from now. A missing or non-numeric value throws and no alarm is set.
            long interval = Long.parseLong(new DatabaseHelper(this).getPolicy().reInitTime) * AlarmManager.INTERVAL_HOUR;
            ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval,
                    PendingIntent.getBroadcast(this, 0, new Intent(this, EventReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        }
        catch (Exception ignore) { }

        // The server starts even when the alarm could not be set.
        startServer();
    }

    public void startServer() {
        // Stops at the first port that binds. If all 21 fail, serverSocket stays null and nothing
        // is served.
        for (int port = FIRST_PORT; port <= LAST_PORT && serverSocket == null; port++) {
            try {
                // Bound to loopback, so only connections from the handset itself reach it. 50 is
                // the accept backlog.
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }
            catch (IOException ignore) { }
        }
        if (serverSocket == null)
            return;

        DeviceManager deviceManager = new DeviceManager(this);
        String port = String.valueOf(serverSocket.getLocalPort());
        // The port is stored and announced only when it differs from the saved one.
        if (!port.equals(deviceManager.getDiscoverStrPort())) {
            deviceManager.setDiscoverStrPort(port);
            if (CallbackHolder.statusCallback != null)
                CallbackHolder.statusCallback.onStatusChanged(port);
        }

        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own thread, so a capture waiting up to 120 seconds
                    // does not hold up other requests.
                    new Thread(() -> serve(socket)).start();
                }
            }
            catch (IOException ignore) { } // closed with the service
        }).start();
    }

    public void serve(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, so a Content-Length given in bytes equals the
            // number of chars to read.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null)
                return;
            // The method is the first word of the request line, upper-cased.
            String method = line.split(" ")[0].toUpperCase(Locale.ROOT);
            int length = 0;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // Header names match in any case, and "content-length:" is 15 chars long. A bad
                // number throws, and the socket closes with no reply.
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            }
            // Without Content-Length the body is empty. A negative length throws.
            char[] body = new char[length];
            // read may return fewer chars than asked for, so loop until length chars arrive or the
            // stream ends.
            for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) > 0; n += r) { }

            String xml = "", status = "200 OK";
            switch (method) {
                // The CORS preflight gets an empty 200 with the allow headers below.
                case "OPTIONS":
                    break;
                case "RDSERVICE":
                    xml = ask("VALLANOR.MFS100.BROWSE.INFO", 1, null, "RD_SERVICE_INFO");
                    break;
                case "DEVICEINFO":
                    xml = ask("VALLANOR.MFS100.BROWSE.INFO", 2, null, "DEVICE_INFO");
                    break;
                case "CAPTURE":
                    // Turns the Latin-1 chars back into the original bytes and decodes them as
                    // UTF-8; for example, bytes C3 A9 become é.
                    xml = ask("VALLANOR.MFS100.BROWSE.CAPTURE", 3, new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), "PID_DATA");
                    break;
                default:
                    status = "405 Method Not Allowed";
            }
            // null from ask means no answer came within TIMEOUT_SECONDS.
            if (xml == null) {
                status = "504 Gateway Timeout";
                xml = "";
            }

            // Content-Length counts UTF-8 bytes, not chars.
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // The CORS headers let browser pages send the custom methods. Connection: close
            // because each socket serves one request.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + data.length
                    + "\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: RDSERVICE, DEVICEINFO, CAPTURE, OPTIONS"
                    + "\r\nAccess-Control-Allow-Headers: Content-Type, Accept, Origin, X-Requested-With\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
        }
        catch (Exception ignore) { }
    }

    /** Starts RDServiceActivity for one request and waits for its answer; null when none comes in time. */
    public String ask(String action, int type, String pidOptions, String key) throws InterruptedException {
        // Counted down by the ResultReceiver. With a null handler, onReceiveResult runs on an
        // arbitrary thread, so it never waits on the main thread.
        CountDownLatch answered = new CountDownLatch(1);
        // A one-slot array lets the anonymous receiver set the answer; the latch makes that write
        // visible to this thread.
        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent(this, RDServiceActivity.class).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("TYPE", type).putExtra("PID_OPTIONS", pidOptions)
                .putExtra("KEY_RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer[0] = resultData;
                        answered.countDown();
                    }
                });
        // Activities are started from the main thread, while this worker thread only waits.
        mainHandler.post(() -> startActivity(intent));
        if (!answered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS))
            return null;
        // A missing key in the answer gives "", which is still sent as 200.
        return answer[0].getString(key, "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Closing the socket makes accept throw, which ends the accept thread.
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException ignore) { }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; clients reach it over HTTP.
        return null;
    }
}

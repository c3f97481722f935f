/*
 * Stand-in for the scanner vendor's native SDK. It simulates one USB fingerprint scanner from Java
 * system properties that the run gives:
 *   scanner.serial  serial number of the attached scanner (unset: no scanner, Init fails with DEVICE_NOT_FOUND)
 *   scanner.model   its model name (default "SIM1")
 *   scanner.finger  the finger on the scanner: path of a binary 8-bit PGM (P5) image, or a comma-separated
 *                   list of them, one per finger of an RDCapture (the last one repeats); unset: no finger,
 *                   a capture waits its timeout and returns CAPTURE_TIMEOUT.
 * Quality, minutiae and the PID block are computed from the image and the RDCaptureInfo. ServiceCall is
 * a real HTTP client on HttpURLConnection.
 */
package com.rentevan.mfs100;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class mfs100api {

    // Device codes: RDServiceActivity maps CAPTURE_TIMEOUT to 700, CAPTURE_FAILED and CAPTURE_STOPPED to 730,
    // NOT_INITIALIZED to 740.
    private static final int DEVICE_NOT_FOUND = -1112, CAPTURE_TIMEOUT = -1140, CAPTURE_FAILED = -1307,
            NOT_INITIALIZED = -1309, CAPTURE_STOPPED = -1319;
    // ServiceCall codes; RegisterDeviceTask shows CLOCK_WRONG as its "sync date time" dialog.
    private static final int CLOCK_WRONG = -214, UNKNOWN_HOST = -2001, CONNECT_FAILED = -2002,
            REQUEST_TIMEOUT = -2003, REQUEST_FAILED = -2004;

    private static final String MAKE = "RENTEVAN", FIRMWARE = "1.0.0";
    private static final List<String> POSITIONS = Arrays.asList("UNKNOWN", "RIGHT_THUMB", "RIGHT_INDEX",
            "RIGHT_MIDDLE", "RIGHT_RING", "RIGHT_LITTLE", "LEFT_THUMB", "LEFT_INDEX", "LEFT_MIDDLE", "LEFT_RING", "LEFT_LITTLE");

    /** Open descriptors and the handle Init gave each. */
    private static final Map<Integer, Long> openDevices = new HashMap<>();
    /** Descriptors with a running capture, and whether StopCapture was called for it. */
    private static final Map<Integer, Boolean> captures = new HashMap<>();
    private static long lastHandle;
    private static int lastError;
    private static volatile MFS100Event listener;

    public static void SetApplicationContext(MFS100Event event) {
        listener = event;
    }

    public static void setDid(String did) {
        // the simulated scanner binds nothing to the host's device id
    }

    public static int LoadFirmware(int fd) {
        return present(fd) ? 0 : DEVICE_NOT_FOUND;
    }

    /** Opens the scanner on fd: fills serial, model and extra (firmware version) and returns its handle, 0 on error. */
    public static long Init(int fd, byte[] ts, byte[] serial, byte[] model, byte[] extra, int[] err) {
        synchronized (openDevices) {
            lastError = err[0] = present(fd) ? 0 : DEVICE_NOT_FOUND;
            if (lastError != 0) return 0;
            fill(serial, serial());
            fill(model, GetModel(fd));
            fill(extra, FIRMWARE);
            openDevices.put(fd, ++lastHandle);
            return lastHandle;
        }
    }

    public static int GetLastErrorCode() {
        return lastError;
    }

    public static String GetMake(int fd) {
        return MAKE;
    }

    public static String GetModel(int fd) {
        return System.getProperty("scanner.model", "SIM1");
    }

    public static int isDeviceConnected(int fd) {
        synchronized (openDevices) {
            return present(fd) && openDevices.containsKey(fd) ? 0 : DEVICE_NOT_FOUND;
        }
    }

    public static int UnInit(long handle) {
        synchronized (openDevices) {
            return openDevices.values().remove(handle) ? 0 : NOT_INITIALIZED;
        }
    }

    /** Captures one finger: its quality and the image as a BMP file. */
    public static int StartCapture(int fd, long handle, int timeout, FingerData data) {
        int ret = begin(fd, handle);
        if (ret != 0) return ret;
        try {
            ret = waitForFinger(fd, 0, timeout);
            if (ret != 0) return ret;
            Scan scan = new Scan(fingerFile(0));
            data.quality = scan.quality();
            data.bmpImage = scan.bmp();
            return 0;
        } catch (Exception e) {
            return CAPTURE_FAILED;
        } finally {
            end(fd);
        }
    }

    /**
     * Captures info.noOfFinger fingers, reporting each to the listener, and fills pid with the encrypted PID
     * block (ts followed by AES-GCM of the Pid XML under a fresh 256-bit session key, IV and AAD from ts), the
     * encrypted SHA-256 of the XML, and the session key: RSA-encrypted with info.uidaiPublicKey (a certificate,
     * whose expiry date becomes ci, or a public key), or as it is when no key is given.
     */
    public static int RDCapture(int fd, long handle, int timeout, RDCaptureInfo info, RefPidData pid) {
        int ret = begin(fd, handle);
        if (ret != 0) return ret;
        try {
            String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
            StringBuilder bios = new StringBuilder();
            for (int i = 0; i < info.noOfFinger; i++) {
                ret = waitForFinger(fd, i, timeout);
                if (ret != 0) return ret;
                Scan scan = new Scan(fingerFile(i));
                String posh = info.fingerPosition != null && i < info.fingerPosition.size() ? info.fingerPosition.get(i) : "UNKNOWN";
                int position = Math.max(0, POSITIONS.indexOf(posh)), quality = scan.quality();
                List<int[]> minutiae = scan.minutiae();
                if (!info.fingerType.equals("FIR")) bio(bios, "FMR", posh, scan.fmr(position, quality, minutiae));
                if (!info.fingerType.equals("FMR")) bio(bios, "FIR", posh, scan.fir(position, quality));
                MFS100Event event = listener;
                if (event != null) event.RDCaptureFeedback(0, quality, minutiae.size());
            }
            byte[] xml = pidXml(info, ts, bios).getBytes(UTF_8);
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            byte[] tsBytes = ts.getBytes(US_ASCII), data = gcm(key, tsBytes, xml);
            pid.pidXMLData = Arrays.copyOf(tsBytes, tsBytes.length + data.length);
            System.arraycopy(data, 0, pid.pidXMLData, tsBytes.length, data.length);
            pid.hMac = gcm(key, tsBytes, MessageDigest.getInstance("SHA-256").digest(xml));
            pid.sKey = key.getEncoded();
            pid.ci = "";
            if (info.uidaiPublicKey != null && info.uidaiPublicKey.length > 0) {
                PublicKey publicKey;
                try {
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(info.uidaiPublicKey));
                    publicKey = cert.getPublicKey();
                    pid.ci = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(cert.getNotAfter());
                } catch (CertificateException e) {
                    publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.uidaiPublicKey));
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                pid.sKey = rsa.doFinal(pid.sKey);
            }
            return 0;
        } catch (Exception e) {
            return CAPTURE_FAILED;
        } finally {
            end(fd);
        }
    }

    /** Ends the capture running on fd, which then returns CAPTURE_STOPPED. */
    public static int StopCapture(int fd) {
        synchronized (captures) {
            if (captures.containsKey(fd)) captures.put(fd, true);
            captures.notifyAll();
        }
        return 0;
    }

    /**
     * Sends an HTTP request: GET, or POST of body when upload is set and a body is given; with sendHeaders the
     * header ("Name:value") and the request's id and ts go as request headers "Id" and "Ts". proxy is
     * "host:port", proxyUser "user:password" for basic proxy authentication. Up to response.length bytes of the
     * reply body go into response; returns 0, or a code for the failure when no reply came.
     */
    public static int ServiceCall(boolean sendHeaders, boolean upload, String id, String ts, String url, boolean useProxy,
                                  String proxy, String proxyUser, byte[] body, long timeout, String header,
                                  byte[] response, int[] bytesReceived, int[] statusCode) {
        try {
            Proxy via = Proxy.NO_PROXY;
            if (useProxy && proxy != null) {
                String[] hostPort = proxy.split(":");
                via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(via);
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            if (useProxy && proxyUser != null)
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(proxyUser.getBytes(UTF_8)));
            if (sendHeaders) {
                if (header != null)
                    connection.setRequestProperty(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
                if (id != null) connection.setRequestProperty("Id", id);
                if (ts != null) connection.setRequestProperty("Ts", ts);
            }
            if (upload && body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            statusCode[0] = connection.getResponseCode();
            int received = 0;
            try (InputStream in = statusCode[0] < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                int n;
                while (in != null && response != null && received < response.length
                        && (n = in.read(response, received, response.length - received)) > 0) received += n;
            }
            if (bytesReceived != null) bytesReceived[0] = received;
            connection.disconnect();
            return 0;
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) return CLOCK_WRONG;
            return e instanceof UnknownHostException ? UNKNOWN_HOST : e instanceof ConnectException ? CONNECT_FAILED
                    : e instanceof SocketTimeoutException ? REQUEST_TIMEOUT : REQUEST_FAILED;
        }
    }

    public static String GetServerErrDescription(int code) {
        return GetErrorMsg(code);
    }

    public static String GetErrorMsg(int code) {
        switch (code) {
            case 0: return "Success";
            case DEVICE_NOT_FOUND: return "Device not found";
            case CAPTURE_TIMEOUT: return "Capture timeout";
            case CAPTURE_FAILED: return "Capture failed: finger image not readable";
            case NOT_INITIALIZED: return "Device not initialized";
            case CAPTURE_STOPPED: return "Capture stopped";
            case CLOCK_WRONG: return "Server certificate not valid at this date and time";
            case UNKNOWN_HOST: return "Unknown host";
            case CONNECT_FAILED: return "Connection to server failed";
            case REQUEST_TIMEOUT: return "Server request timed out";
            case REQUEST_FAILED: return "Server request failed";
            default: return "Unknown error " + code;
        }
    }

    private static String serial() {
        String serial = System.getProperty("scanner.serial", "").trim();
        return serial.isEmpty() ? null : serial;
    }

    private static boolean present(int fd) {
        return fd > 0 && serial() != null;
    }

    private static String fingerFile(int finger) {
        String files = System.getProperty("scanner.finger", "").trim();
        if (files.isEmpty()) return null;
        String[] paths = files.split(",");
        return paths[Math.min(finger, paths.length - 1)].trim();
    }

    private static void fill(byte[] buffer, String text) {
        byte[] bytes = text.getBytes(US_ASCII);
        System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
    }

    private static int begin(int fd, long handle) {
        synchronized (openDevices) {
            if (!present(fd)) return DEVICE_NOT_FOUND;
            if (!Long.valueOf(handle).equals(openDevices.get(fd))) return NOT_INITIALIZED;
        }
        synchronized (captures) {
            captures.put(fd, false);
        }
        return 0;
    }

    private static void end(int fd) {
        synchronized (captures) {
            captures.remove(fd);
        }
    }

    /** Waits up to timeout ms for the finger's image: 0 once it is set, CAPTURE_STOPPED on StopCapture. */
    private static int waitForFinger(int fd, int finger, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (captures) {
            try {
                while (!captures.get(fd)) {
                    if (fingerFile(finger) != null) return 0;
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return CAPTURE_TIMEOUT;
                    captures.wait(Math.min(left, 100));
                }
            } catch (InterruptedException ignored) {
            }
            return CAPTURE_STOPPED;
        }
    }

    private static void bio(StringBuilder bios, String type, String posh, byte[] record) {
        bios.append("<Bio").append(attributes("type", type, "posh", posh)).append('>')
                .append(Base64.getEncoder().encodeToString(record)).append("</Bio>");
    }

    private static String pidXml(RDCaptureInfo c, String ts, CharSequence bios) {
        StringBuilder xml = new StringBuilder("<Pid").append(attributes("ts", ts, "ver", c.PidVer, "wadh", c.wadh)).append('>');
        if (c.demo_len > 0) {
            String dob = c.pi_dob.isEmpty() && c.pi_dob_year > 0 ? (c.pi_dob_month > 0
                    ? String.format(Locale.ENGLISH, "%04d-%02d-%02d", c.pi_dob_year, c.pi_dob_month, c.pi_dob_date)
                    : String.valueOf(c.pi_dob_year)) : c.pi_dob;
            xml.append("<Demo").append(attributes("lang", c.demo_lang)).append('>')
                    .append(element("Pi", "ms", c.pi_ms, "mv", number(c.pi_mv), "name", c.pi_name, "lname", c.pi_lname,
                            "lmv", number(c.pi_lmv), "gender", c.pi_gender, "dob", dob, "dobt", c.pi_dobt,
                            "age", number(c.pi_age), "phone", c.pi_phone, "email", c.pi_email))
                    .append(element("Pa", "ms", c.pa_ms, "co", c.pa_co, "house", c.pa_house, "street", c.pa_street,
                            "lm", c.pa_lm, "loc", c.pa_loc, "vtc", c.pa_vtc, "subdist", c.pa_subdist, "dist", c.pa_dist,
                            "state", c.pa_state, "country", c.pa_country, "pc", c.pa_pc, "po", c.pa_po))
                    .append(element("Pfa", "ms", c.pfa_ms, "mv", number(c.pfa_mv), "av", c.pfa_av, "lav", c.pfa_lav,
                            "lmv", number(c.pfa_lmv)))
                    .append("</Demo>");
        }
        xml.append("<Bios>").append(bios).append("</Bios>");
        if (c.otp_len > 0) xml.append(element("Pv", "otp", c.pv_otp, "pin", c.pv_pin));
        return xml.append("</Pid>").toString();
    }

    private static String number(int value) {
        return value == 0 ? "" : String.valueOf(value);
    }

    /** An empty element with the given attributes, or "" when all are empty. */
    private static String element(String name, String... pairs) {
        String attributes = attributes(pairs);
        return attributes.isEmpty() ? "" : "<" + name + attributes + "/>";
    }

    /** The name/value pairs whose value is not empty, as XML attributes. */
    private static String attributes(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null || pairs[i + 1].isEmpty()) continue;
            sb.append(' ').append(pairs[i]).append("=\"").append(pairs[i + 1].replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;")).append('"');
        }
        return sb.toString();
    }

    private static byte[] gcm(SecretKey key, byte[] ts, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, ts, ts.length - 12, 12));
        cipher.updateAAD(ts, ts.length - 16, 16);
        return cipher.doFinal(plain);
    }

    /** One finger on the scanner: an 8-bit grayscale image read from a binary PGM (P5) file. */
    private static final class Scan {
        final int width, height;
        final byte[] pixels;

        Scan(String path) throws IOException {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                if (!token(in).equals("P5")) throw new IOException("not a binary PGM image: " + path);
                width = Integer.parseInt(token(in));
                height = Integer.parseInt(token(in));
                if (!token(in).equals("255")) throw new IOException("not an 8-bit PGM image: " + path);
                pixels = new byte[width * height];
                for (int n, read = 0; read < pixels.length; read += n)
                    if ((n = in.read(pixels, read, pixels.length - read)) < 0) throw new IOException("short PGM image: " + path);
            }
        }

        private static String token(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '#' && sb.length() == 0) {
                    while (c != '\n' && c != -1) c = in.read();
                } else if (!Character.isWhitespace(c)) {
                    sb.append((char) c);
                } else if (sb.length() > 0) {
                    break;
                }
            }
            return sb.toString();
        }

        private int mean() {
            long sum = 0;
            for (byte p : pixels) sum += p & 255;
            return (int) (sum / Math.max(1, pixels.length));
        }

        /** The contrast: standard deviation of the gray levels, 64 and more giving 100. */
        int quality() {
            double mean = mean(), sum = 0;
            for (byte p : pixels) sum += ((p & 255) - mean) * ((p & 255) - mean);
            return (int) Math.min(100, Math.round(Math.sqrt(sum / Math.max(1, pixels.length)) * 100 / 64));
        }

        /**
         * Ridge endings {1, x, y} and bifurcations {2, x, y}, ridges being the pixels darker than the mean: a
         * ridge run in one row that touches no run of the next row (above or below) ends there, one that
         * touches two or more forks there.
         */
        List<int[]> minutiae() {
            int threshold = mean();
            List<int[]> found = new ArrayList<>(), previous = runs(0, threshold);
            for (int y = 1; y < height; y++) {
                List<int[]> current = runs(y, threshold);
                link(previous, current, y - 1, found);
                link(current, previous, y, found);
                previous = current;
            }
            return found;
        }

        private static void link(List<int[]> runs, List<int[]> next, int y, List<int[]> found) {
            for (int[] run : runs) {
                int touching = 0;
                for (int[] other : next) if (other[0] <= run[1] + 1 && run[0] <= other[1] + 1) touching++;
                if (touching != 1) found.add(new int[]{touching == 0 ? 1 : 2, (run[0] + run[1]) / 2, y});
            }
        }

        private List<int[]> runs(int y, int threshold) {
            List<int[]> runs = new ArrayList<>();
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] & 255) >= threshold) continue;
                int start = x;
                while (x + 1 < width && (pixels[y * width + x + 1] & 255) < threshold) x++;
                runs.add(new int[]{start, x});
            }
            return runs;
        }

        /** A Windows bitmap: file header, info header, 256-gray palette, bottom-up rows padded to 4 bytes. */
        byte[] bmp() {
            int stride = (width + 3) & ~3, size = 1078 + stride * height;
            ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(1078)
                    .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8).putInt(0)
                    .putInt(stride * height).putInt(19685).putInt(19685).putInt(256).putInt(0);
            for (int i = 0; i < 256; i++) bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
            for (int y = height - 1; y >= 0; y--) bmp.put(pixels, y * width, width).position(bmp.position() + stride - width);
            return bmp.array();
        }

        /** A finger image record (ISO/IEC 19794-4:2005, 500 ppi, uncompressed). */
        byte[] fir(int position, int quality) {
            ByteBuffer fir = ByteBuffer.allocate(46 + pixels.length);
            fir.put(new byte[]{'F', 'I', 'R', 0, '0', '1', '0', 0}).putShort((short) 0).putInt(fir.capacity())
                    .putShort((short) 0).putShort((short) 31).put((byte) 1).put((byte) 1)
                    .putShort((short) 500).putShort((short) 500).putShort((short) 500).putShort((short) 500)
                    .put((byte) 8).put((byte) 0).putShort((short) 0)
                    .putInt(14 + pixels.length).put((byte) position).put((byte) 1).put((byte) 1).put((byte) quality)
                    .put((byte) 0).putShort((short) width).putShort((short) height).put((byte) 0).put(pixels);
            return fir.array();
        }

        /** A finger minutiae record (ISO/IEC 19794-2:2005, 197 pixels/cm) with up to 255 minutiae. */
        byte[] fmr(int position, int quality, List<int[]> minutiae) {
            int count = Math.min(minutiae.size(), 255);
            ByteBuffer fmr = ByteBuffer.allocate(30 + 6 * count);
            fmr.put(new byte[]{'F', 'M', 'R', 0, ' ', '2', '0', 0}).putInt(fmr.capacity()).putShort((short) 0)
                    .putShort((short) width).putShort((short) height).putShort((short) 197).putShort((short) 197)
                    .put((byte) 1).put((byte) 0)
                    .put((byte) position).put((byte) 0).put((byte) quality).put((byte) count);
            for (int[] m : minutiae.subList(0, count))
                fmr.putShort((short) (m[0] << 14 | m[1])).putShort((short) m[2]).put((byte) 0).put((byte) quality);
            return fmr.putShort((short) 0).array();
        }
    }
}

/*
 * Gathers device facts, stored settings and network calls for the app in one helper built around a
 * Context. Most getters read one of two private preference files opened in the constructor and
 * return a default when the key is absent. The setters write back with apply. Network requests go
 * through the native mfs100api.ServiceCall, with the proxy host, port and credentials taken from
 * the stored settings unless the caller passes them. Other members identify the device (telephony
 * id falling back to the Android ID, interface MAC and IP), format local times and offsets, write
 * a daily error log and prune old logs, and send package-targeted broadcasts.
 */
package app.device;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentevan.mfs100.EncryptionUtils;
import com.rentevan.mfs100.mfs100api;

import app.security.RootChecker;
import model.DateTimeDiff;
import strings.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class DeviceManager {
    public static int verifyRetry = 0;
    public static int registerRetryCount = 1;
    public static boolean initialized = false;
    public static String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public Context context;
    public SharedPreferences managementPrefs;
    public SharedPreferences mmcPrefs;

    /**
     * Opens the two preference files once. managementPrefs holds the environment, proxy, FCM and
     * service values, while mmcPrefs holds the block and deactivation lists and the stored IMEI
     * values.
     */
    public DeviceManager(Context context) {

        this.context = context;
        this.managementPrefs = context.getSharedPreferences("ManagementClient", Context.MODE_PRIVATE);
        this.mmcPrefs = context.getSharedPreferences("MMCStoreValue", Context.MODE_PRIVATE);
    }
    /**
     * Asks Firebase for the messaging token asynchronously and returns at once. The token is
     * stored under FCMToken only when the task succeeds, so getFcmToken returns an empty string
     * until then. A thrown exception or a failed task is dropped.
     */
    public void fetchFcmToken() {
        try {
            Task tokenTask = FirebaseMessaging.getInstance().getToken();
            tokenTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    String token = (String) o;
                    common.PrefsUtil.saveString(managementPrefs, "FCMToken", token);
                }
            });
        } catch (Exception ignored) {
        }
    }
    /**
     * The result is the lowercase hex of the bytes of model + serialNo + getDeviceId(), two
     * characters per byte, so a 10-byte input gives 20 characters. Nothing is digested. The bytes
     * come from the platform default charset.
     */
    public String hashValue(String serialNo, String model) {
        try {
            String joined = model + serialNo + this.getDeviceId();
            byte[] bytes = joined.getBytes();
            String hex = "";
            try {
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    // Adding 256 forces three hex digits and substring(1) drops the leading 1, so
                    // every byte yields exactly two. For example, 0x0A gives 266, then "10a", then
                    // "0a". A negative byte is first masked into 0..255.
                    builder.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
                }
                hex = builder.toString();
            } catch (Exception ignored) {
            }
            return hex;
        } catch (Exception e) {
            // Fallback when building the joined string throws: it returns the StringJoin result of
            // the marker, model and serial instead of hex.
            return textutil.StringJoin.join("VALLANOR", model, serialNo);
        }
    }
    /**
     * Reads the isBlock key from mmcPrefs as a JSON array of strings. An absent key makes Gson
     * return null, and malformed JSON is printed and also gives null, so callers must check for
     * null. The cast relies on Gson building an ArrayList for a List target.
     */
    public ArrayList<String> getBlockList() {
        try {
            Gson parser = new Gson();
            TypeToken<List<String>> typeRef = new TypeToken<List<String>>() {
            };
            return (ArrayList<String>) parser.fromJson(this.mmcPrefs.getString("isBlock", null), typeRef.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds a plaintext of the current local time, seconds first in the pattern
     * ss:mm:HH'T'dd-MM-yyyy, followed by the device id. It encrypts that with EncryptionUtils,
     * using the key string's bytes as the key and their tail as the IV, and returns null if
     * anything throws.
     */
    public byte[] encryptTimestamp() {
        try {
            String aesKey = "YOUR_32_CHAR_AES_KEY_PLACEHOLDER";
            String timeStamp = (new SimpleDateFormat("ss:mm:HH'T'dd-MM-yyyy", Locale.ENGLISH)).format(Calendar.getInstance().getTime()) + this.getDeviceId();
            EncryptionUtils em = new EncryptionUtils();
            byte[] plainTextBytes = timeStamp.getBytes();
            // For a key longer than 16 bytes, the IV length works out to the key length minus 16,
            // so a 32-byte key gives a 16-byte IV.
            byte[] iv = new byte[aesKey.getBytes().length - 1 - 16 > aesKey.getBytes().length ? aesKey.getBytes().length : aesKey.getBytes().length - 1 - 16 + 1];
            int count = 0;
            // Copies key bytes from index 16 to the end into the IV. With a 32-byte key, the IV is
            // bytes 16 through 31, which the key and IV then share.
            for (int i = 16; i <= aesKey.getBytes().length - 1; ++i) {
                iv[count] = aesKey.getBytes()[i];
                ++count;
            }
            return em.encrypt(plainTextBytes, aesKey.getBytes(), iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like getBlockList but reads the isDeactive key, with the same null result when the key
     * is absent or the JSON is malformed.
     */
    public ArrayList<String> getDeactiveList() {
        try {
            Gson parser = new Gson();
            TypeToken<List<String>> typeRef = new TypeToken<List<String>>() {
            };
            return (ArrayList<String>) parser.fromJson(this.mmcPrefs.getString("isDeactive", null), typeRef.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stored as text; "0.0" comes back when no longitude has been saved.
     */
    public String getLongitude() {
        return this.managementPrefs.getString("LONGITUDE", "0.0");
    }
    /**
     * Returns the MAC of the first interface whose name matches, ignoring case, or of the first
     * interface listed when interfaceName is null. The format is upper-case hex pairs joined by
     * colons, such as "0A:1B:2C:3D:4E:5F". An interface with no hardware address ends the search
     * with an empty string rather than trying the next one, and no match or any exception also
     * gives "".
     */
    public String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Drops the trailing colon left by the %02X: pattern; the length guard keeps an
                // empty address from failing.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }
    public String getBuildCodename() {
        try {
            String codename = "";

            String fieldName;

            // The name of the VERSION_CODES field whose value is the running OS version.
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                fieldName = field.getName();

                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    // There is no break, so if several constants share the running SDK value, the
                    // last one returned by getFields wins. No match leaves an empty string.
                    codename = fieldName;
                }

            }

            return codename;

        } catch (Exception e) {

            // A reflection failure gives a generic name instead of an empty string.
            return "Android";
        }
    }

    public String getArchitecture() {
        try {
            // Any 64-bit ABI in the list reports "x64". A 32-bit-only device, or an exception,
            // reports "x86", whatever the actual instruction set is.
            return Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "x64" : "x86";
        } catch (Exception e) {
            return "x86";
        }
    }

    public String getSystemInfo() {
        String res = "";
        try {
            int noOfCPU = Runtime.getRuntime().availableProcessors();
            res = "Processor: " + noOfCPU;
        } catch (Exception e) {
        }
        try {
            long millis = SystemClock.uptimeMillis();
            // Uptime since boot, excluding deep sleep, as hours:minutes:seconds without zero
            // padding, with hours wrapping every 24. For example, 90061000 ms is 25 h 1 min 1 s
            // and prints "1:1:1".
            String hms = (int) (millis / (1000 * 60 * 60) % 24) + ":" + (int) (millis / (1000 * 60) % 60) + ":" + (int) (millis / 1000) % 60;
            res = res + "  SystemUpTime: " + hms;
        } catch (Exception e) {
            res = StringUtils.concat(res, "");
        }
        return res;
    }
    public String getProxyIp() {
        return this.managementPrefs.getString("ProxyIp", "");
    }
    public String getProxyPassword() {
        return this.managementPrefs.getString("ProxyPassword", "");
    }
    public String getProxyPort() {
        return this.managementPrefs.getString("ProxyPort", "");
    }
    public boolean isProxyEnabled() {
        return this.managementPrefs.getBoolean("ProxySettings", false);
    }
    public String getUserName() {
        return this.managementPrefs.getString("UserName", "");
    }

    /**
     * Makes a plain request through the native ServiceCall with no body and no headers. It returns
     * the native code, which is 0 on success and also 0 when a Java exception is thrown.
     * statusCode must hold at least one element, since the HTTP status is read from statusCode[0].
     * When response is null no receive buffer is passed, so no text comes back.
     */
    public int callMfsService(String url, long timeOut, int[] statusCode, String[] response) {
        int[] bytesReceived = null;
        byte[] buffer;
        int ret;
        try {
            if (response == null) buffer = null;
            else buffer = new byte[1000];

            if (response == null) bytesReceived = null;
            else bytesReceived = new int[1];


            boolean proxySettings = isProxyEnabled();
            String sproxy = getProxyIp();
            String sproxyPort = getProxyPort();
            String proxy;
            // A proxy is used only when both host and port are stored; if either is missing, the
            // stored ProxySettings flag is overridden to false. For example, host "proxy" and port
            // "8080" give "proxy:8080".
            if (!sproxy.isEmpty() && !sproxyPort.isEmpty()) {
                proxy = sproxy + ":" + sproxyPort;
            } else {
                proxy = null;
                proxySettings = false;
            }
            String suserName = getUserName();
            String spassword = getProxyPassword();
            // Credentials are sent as "user:password" only when both parts are non-empty;
            // otherwise none are sent.
            String proxyUser = !suserName.isEmpty() && !spassword.isEmpty() ? suserName + ":" + spassword : null;
            ret = mfs100api.ServiceCall(false, false, null,
                    null, url, proxySettings, proxy, proxyUser,
                    null, timeOut, null, buffer,
                    bytesReceived, statusCode);
            if (ret != 0) {
                mfs100api.GetServerErrDescription(ret);
                return ret;
            }
            // The body is copied out only for HTTP 200, trimmed to the byte count the native call
            // reported and decoded with the platform default charset. Any other status leaves
            // response[0] untouched while the method still returns 0.
            if (statusCode[0] == 200 && response != null) {
                buffer = Arrays.copyOf(buffer, bytesReceived[0]);
                response[0] = new String(buffer);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean isServiceStarted() {
        return this.managementPrefs.getBoolean("ServiceStarted", false);
    }

    /**
     * Chooses the key string by the stored environment. "P" and "PP" each have their own key, and
     * every other value, Stage included, gets the third.
     */
    public String getEnvironmentKey() {
        return (this.getEnvironment().equals("P")) ? "GR94xhX/YZYBNvNL0pM4GfAKlio7w6sxIRBlDv1qsbVuFXYgfI4MdA==" :
                (this.getEnvironment().equals("PP")) ? "GR94xhX/YZbUG6uzji1lE1EspV2Amrjvs/LuAyQuqSMTw5ff2XSaw1iSo/sZsrI5" : "z8g01gnK5qpyMmzgHrRfAEEcfNet10iAILuby0tgE4hL1uEeYXyVg8ia+BdYukzhzk3V36BJx6IwUkxi4kA+0h2XQ2oj9Yvu";
    }

    public String getSoundStatus() {
        return this.managementPrefs.getString("SoundStatus", "ON");
    }
    /**
     * Formats the current moment in the default time zone with the caller's pattern. An invalid
     * pattern throws IllegalArgumentException, which is not caught here.
     */
    public String formatDate(String dateTimeFormat) {
        return new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }
    /**
     * Returns the part before the first @ of the first Google account on the device. Without
     * GET_ACCOUNTS it returns "Owner". With no accounts, no @, or any exception, it returns an
     * empty string.
     */
    public String getGoogleAccountName() {
        try {
            String accountName;

            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                return "Owner";
            }
            final AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            List<String> possibleEmails = new LinkedList<>();
            for (Account account : accounts) {
                possibleEmails.add(account.name);  //to get the email addresses only
            }

            if (possibleEmails.isEmpty() || possibleEmails.get(0) == null) {
                accountName = "";
            } else {
                String email = possibleEmails.get(0);
                String[] parts = email.split("@");
                accountName = (parts.length > 1) ? parts[0] : "";
            }
            return accountName;
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Turns a result code into multi-line status text. When Play services needs an update, the
     * message includes the installed version and the minimum. The three RootChecker codes report a
     * request that succeeded but whose validation failed or errored, and any other code is
     * reported as a failed request. Placing default between the cases does not change how Java
     * matches them.
     */
    public String getSafetyNetMessage(int resultCode) {
        StringBuilder message = new StringBuilder();
        try {
            switch (resultCode) {
                case CommonStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
                    message.append("SafetyNet request: fail\n");
                    message.append("\n*GooglePlayServices outdated*\n");
                    try {
                        int gmsVersionCode = this.context.getPackageManager()
                                .getPackageInfo("com.google.android.gms", 0).versionCode;
                        String gmsVersion = this.context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
                        // Keeps only the first space-separated token of the version name.
                        gmsVersion = gmsVersion.split(" ")[0];
                        message.append("You are running version:\n")
                                .append(gmsVersion).append(" ").append(gmsVersionCode)
                                .append("\nSafetyNet requires minimum:\n")
                                .append("7.3.27 7327000").append("\n");
                    } catch (Exception ignore) {
                        // getPackageInfo throws NameNotFoundException when the package is absent,
                        // and that exception lands here.
                        message.append("Could not find GooglePlayServices on this device.\n" +
                                "Package com.google.android.gms missing.");
                    }
                    break;
                default:
                    message.append("SafetyNet request failed\n");
                    message.append("(This could be a networking issue.)\n");
                    break;
                case RootChecker.VALIDATION_FAILED:
                    message.append("SafetyNet request: success\n");
                    message.append("Response validation: fail\n");
                    break;
                case RootChecker.SIGNATURE_ERROR:
                    message.append("SafetyNet request: success\n");
                    message.append("Response signature validation: error\n");
                    break;
                case RootChecker.SIGNATURE_FAILED:
                    message.append("SafetyNet request: success\n");
                    message.append("Response signature validation: fail\n");
                    break;
            }
        } catch (Exception e) {
        }
        return message.toString();
    }
    /**
     * Only the exact code "P" counts. Since "P" is also the default environment, a device with no
     * stored value is treated as production.
     */
    public boolean isProduction() {
        return this.getEnvironment().equals("P");
    }
    public boolean isStage() {
        return this.getEnvironment().equals("S");
    }
    /**
     * True only strictly between 09:30 and 20:00 today in the default time zone, so from 20:00:00
     * on it is false. A parse failure counts as inside working hours.
     */
    public boolean isWithinWorkingHours() {
        try {

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String todayStr = sdf.format(cal.getTime());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            String dateStart = todayStr + " 09:30";
            String dateStop = todayStr + " 20:00";

            Date d1 = sdf2.parse(dateStart);
            Date d2 = sdf2.parse(dateStop);
            Date now = cal.getTime();
            return (now.after(d1) && now.before(d2));
        } catch (Exception e) {
            return true;
        }
    }
    /**
     * Scans the running services for one exact class name. A missing ActivityManager or any
     * exception gives false.
     */
    public boolean isSecureServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if ("com.vallanor.rdservice.sslservice.SecureService".equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Sends the request as an XML body through the native ServiceCall, using the stored proxy
     * settings. On HTTP 200 it returns 0 and puts the body in response[0]. Otherwise it returns
     * the native error code with its description, the HTTP status with "HTTP Error : <code>", or
     * 511 after an exception. response must have at least one element, and responseBufferSize
     * sizes the receive buffer.
     */
    public int sendServiceRequest(boolean uploadData, String id, String ts, String url, String request, long timeOut, String[] response, int responseBufferSize) {
        int statusCode = 0;
        byte[] body;
        if (request == null) body = null;
        else body = request.getBytes();
        byte[] response_Buffer = new byte[responseBufferSize];
        int[] response_BytesReceived = new int[1];
        int[] response_StatusCode = new int[1];
        try {
            boolean proxySettings = isProxyEnabled();
            String sproxy = getProxyIp();
            String sproxyPort = getProxyPort();
            String proxy;
            if (!sproxy.isEmpty() && !sproxyPort.isEmpty()) {
                proxy = sproxy + ":" + sproxyPort;
            } else {
                proxy = null;
                proxySettings = false;
            }
            String suserName = getUserName();
            String spassword = getProxyPassword();
            String proxyUser = !suserName.isEmpty() && !spassword.isEmpty() ? suserName + ":" + spassword : null;
            statusCode = mfs100api.ServiceCall(true, uploadData, id,
                    ts, url, proxySettings, proxy, proxyUser,
                    body, timeOut, "Content-Type:application/xml", response_Buffer,
                    response_BytesReceived, response_StatusCode);
            if (statusCode != 0) {
                response[0] = mfs100api.GetServerErrDescription(statusCode);
                return statusCode;
            }
            if (response_StatusCode[0] == 200) {
                response_Buffer = Arrays.copyOf(response_Buffer, response_BytesReceived[0]);
                String webServiceResponse = new String(response_Buffer);
                response[0] = webServiceResponse;
                return 0;
            }
            response[0] = "HTTP Error : " + response_StatusCode[0];
            return response_StatusCode[0];
        } catch (Exception e) {
            e.printStackTrace();
            response[0] = "Error: " + e.toString();
            // An exception is reported as 511, with the exception text in response[0].
            return 500 + 11;
        } finally {
            // Runs pending finalizers after every attempt, whether it succeeded or failed.
            System.runFinalization();
        }
    }
    /**
     * Dims the view to 40% opacity on press and restores full opacity on any other action,
     * including a move, so dragging a finger inside the view also restores it. Returning false
     * lets the view's own click handling still run.
     */
    public void addPressFeedback(final View btn) {
        try {
            btn.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint({"NewApi", "ClickableViewAccessibility"})
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (view == btn) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setAlpha(0.4f);
                        } else {
                            view.setAlpha(1f);
                        }
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }
    public void setDeviceRootedStatus(int value) {
        this.managementPrefs.edit().putInt("DeviceRootedStatus", value).apply();
    }

    public void setDiscoverStrPort(String value) {
        common.PrefsUtil.saveString(this.managementPrefs, "DiscoverStrPort", value);
    }

    /**
     * Fetches the public IPv4 address as plain text from an external service with a timeout of
     * 10000. The body is returned as received, not trimmed. An error, a non-200 status or an empty
     * response all give an empty string.
     */
    public String getPublicIp() {
        String ip = "";
        String response = "";
        int[] statusCodes = new int[1];
        String[] responses = new String[1];
        try {
            callMfsService("https://ipv4.icanhazip.com/", 10000, statusCodes, responses);
            response = responses[0];
            if (response != null) ip = response;
        } catch (Exception e) {
        }
        return ip;
    }

    public void setAppRunning(boolean value) {
        this.managementPrefs.edit().putBoolean("IsAppRunning", value).apply();
    }

    /**
     * Removes every key in managementPrefs, so later reads fall back to their defaults and the
     * environment returns to "P".
     */
    public void clearPreferences() {
        this.managementPrefs.edit().clear().apply();
    }
    public void setKeyValidity(String value) {
        common.PrefsUtil.saveString(managementPrefs, "keyValidity", value);
    }

    /**
     * Deletes depth first, children before their directory, and stops at the first child that
     * cannot be deleted, leaving the rest in place. A null or non-existent path returns false.
     */
    public final boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    if (!deleteRecursive(new File(fileOrDirectory, child)))
                        return false;
                }
                return fileOrDirectory.delete();
            } else if (fileOrDirectory.isFile()) {
                return fileOrDirectory.delete();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void setServiceStarted(boolean value) {
        this.managementPrefs.edit().putBoolean("ServiceStarted", value).apply();
    }

    //=====Log Delete feature=====
    public void deleteOldLogs(int days) {
        try {
            // The folder writeErrorLog writes to.
            String path = context.getExternalFilesDir(null) + "//Error_Logs//";
            File dir = new File(path);
            if (dir.exists()) {
                List<File> files = this.listFilesRecursive(dir);
                if (files.size() > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, days * (-1));
                    for (int i = 0; i < files.size(); i++) {
                        File f = files.get(i);
                        Date lastModified = new Date(f.lastModified());
                        if (lastModified.before(cal.getTime())) {
                            try {
                                f.delete();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike sendServiceRequest, this variant takes the proxy settings from the caller instead of
     * the stored ones. The certificate data and serial are not used.
     */
    public int sendServiceRequestRaw(boolean useProxy, String proxy, String proxyUser, boolean upload, String certificateData, String certificateSerial, String url, String request, long timeOut, String[] response, int responseBufferSize) {
        byte[] response_Buffer = new byte[responseBufferSize];
        int[] response_BytesReceived = new int[1];
        int[] response_StatusCode = new int[1];
        int statusCode = 0;
        try {
            // Passes no id, timestamp or body, so only the URL and the given proxy values shape
            // the request.
            statusCode = mfs100api.ServiceCall(true, upload, null,
                    null, url, useProxy, proxy, proxyUser,
                    null, timeOut, "Content-Type:application/xml", response_Buffer,
                    response_BytesReceived, response_StatusCode);
            // A native failure leaves the HTTP status at 0 and is reported with its own code.
            if (statusCode == 0 && response_StatusCode[0] != 200) {
                response[0] = "HTTP Error : " + response_StatusCode[0];
                return response_StatusCode[0];
            }
            if (statusCode != 0) {
                response[0] = mfs100api.GetServerErrDescription(statusCode);
                return statusCode;
            }
            // When the native call succeeds, this branch is reached only with HTTP 200, and the
            // method then returns 0.
            if (response_StatusCode[0] == 200) {
                response_Buffer = Arrays.copyOf(response_Buffer, response_BytesReceived[0]);
                String webServiceResponse = new String(response_Buffer);
                response[0] = webServiceResponse;
            }
        } catch (Exception e) {
            // An exception gives 511, with the exception text in response[0].
            response[0] = "Error: " + e.toString();
            return 500 + 11;
        } finally {
            System.runFinalization();
        }
        return statusCode;
    }

    /**
     * Targets a single package, so only that app's receivers get the broadcast.
     */
    public void sendFindDeviceBroadcast() {
        Intent broadCastIntent = new Intent("com.vallanor.mfs100.FIND_DEVICE");
        broadCastIntent.setPackage("com.vallanor.rdservice");
        this.context.sendBroadcast(broadCastIntent);
    }

    /**
     * Gives the default time zone's current offset as ±HH:MM. For example, "Z" formats as "+0530",
     * which is split into "+05" and "30" to make "+05:30". The formatter keeps the default zone,
     * so the GMT calendar only supplies the instant.
     */
    public final String getTimeZoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.ENGLISH);
        final String offset = sdf.format(cal.getTime());
        return offset.substring(0, 3) + ":" + offset.substring(3, 5);
    }

    /**
     * Picks each of size characters uniformly from the 62 digits and ASCII letters using
     * java.util.Random. A size of 0 or less gives an empty string.
     */
    public String generateRandomString(int size) {
        final char[] chars = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        for (int i = 0; i < size; i++) sb.append(chars[rnd.nextInt(chars.length)]);
        return sb.toString();
    }

    public void sendUpdateBroadcast() {
        Intent broadCastIntent = new Intent("com.vallanor.rdservice.device.UPDATE");
        broadCastIntent.setPackage("com.vallanor.rdservice");
        this.context.sendBroadcast(broadCastIntent);
    }

    /**
     * Appends one line, "HH:mm:ss == text", to a per-day file Log_yyyy_MM_dd.txt under the app's
     * external files directory, creating the folder and file as needed. A new file first gets a
     * header with manufacturer, model and OS release. Every error is swallowed, so logging never
     * throws to the caller.
     */
    public void writeErrorLog(String textData) {
        try {
            final String folder_main = "//Error_Logs//";
            int newFile = 0;
            String LogFileName = context.getExternalFilesDir(null) + folder_main + "/Log_" + new SimpleDateFormat("yyyy_MM_dd",
                    Locale.ENGLISH).format(new Date())
                    + ".txt";
            File folder = new File(context.getExternalFilesDir(null) + folder_main);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(LogFileName);
            if (!file.exists()) {
                file.createNewFile();
                // Records that the file was just created, so the header is written only once,
                // before the first entry.
                newFile = 1;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
                    Locale.ENGLISH);
            String time = sdf.format(Calendar.getInstance().getTime());

            FileOutputStream stream = new FileOutputStream(file,
                    true);
            // Closing the writer also closes the stream, which was opened in append mode.
            try (OutputStreamWriter writer = new OutputStreamWriter(stream)) {
                if (newFile == 1) {
                    writer.append("Make:  " + Build.MANUFACTURER + "\nModel: "
                            + Build.MODEL + "\nAndroid OS: " + Build.VERSION.RELEASE + "\n=============================================================================");
                    writer.append("\n\n");
                }

                writer.append(time).append(" == ").append(textData);
                writer.append("\n");

                writer.flush();
            }

        } catch (Exception ignored) {
        }
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        String androidId = "";
        try {
            // If the lookup throws, the empty string set above is returned.
            androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return androidId;
    }

    /**
     * Only days is set on the result, computed by truncating division; 90000000 ms, which is 25
     * hours, gives 1 day. A null date throws, the error is logged, and the method returns null.
     */
    public DateTimeDiff getDateTimeDiff(Date startDate, Date endDate) {
        try {
            long diff = endDate.getTime() - startDate.getTime();
            DateTimeDiff dateTimeDiff = new DateTimeDiff();
            dateTimeDiff.days = diff / (24 * 60 * 60 * 1000);
            long x = diff % (24 * 60 * 60 * 1000);
            long hours = x / (60 * 60 * 1000);
            x = x % (60 * 60 * 1000);
            long minutes = x / (60 * 1000);
            x = x % (60 * 1000);
            long seconds = x / 1000;
            return dateTimeDiff;
        } catch (Exception e) {
            app.logging.ErrorLogger.log(e, new StringBuilder("Error while getDateTimeDiff :: "), this);
        }
        return null;
    }
    /**
     * Returns local time as yyyy-MM-dd'T'HH:mm:ss followed by the offset from getTimeZoneOffset,
     * ending like "T14:05:09+05:30". Any error is logged and gives an empty string.
     */
    public String getCurrentTimestamp() {
        try {
            String strtimestamp = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.ENGLISH))
                    .format(Calendar.getInstance().getTime());
            strtimestamp = strtimestamp + getTimeZoneOffset();
            return strtimestamp;
        } catch (Exception e) {
            app.logging.ErrorLogger.log(e, new StringBuilder("GetTimeZone.Error :: "), this);
        }
        return "";
    }
    public String getDeviceImeiBlocked() {
        return this.mmcPrefs.getString("DeviceImeiblocked", "");
    }
    public String getDeviceImei() {
        return this.mmcPrefs.getString("DeviceImei", "");
    }
    public Integer getDeviceRootedStatus() {
        // Returns 3 when no status has been stored.
        return this.managementPrefs.getInt("DeviceRootedStatus", 3);
    }
    public String getDiscoverStrPort() {
        return managementPrefs.getString("DiscoverStrPort", "");
    }
    /**
     * Maps the environment code to a display name and returns an empty string for an unknown code.
     * value must not be null.
     */
    public String getEnvironmentName(String value) {
        if (value.equals("P")) return "Production";
        else if (value.equals("S")) return "Stage";
        else if (value.equals("PP")) return "Pre Production";
        else return "";
    }
    public String getEnvironment() {
        return this.managementPrefs.getString("Environment", "P");
    }
    public String getFcmToken() {
        return this.managementPrefs.getString("FCMToken", "");
    }
    public String getFcmUpdate() {
        return this.managementPrefs.getString("FCMUpdate", "0");
    }
    /**
     * Returns only files, flattened from every subdirectory. If listing fails, for instance when
     * listFiles returns null for an unreadable directory, the files found so far are returned.
     */
    public final List<File> listFilesRecursive(File rootDirectory) {
        List<File> files = new ArrayList<>();
        try {
            for (File file : rootDirectory.listFiles()) {
                if (file.isDirectory()) {
                    files.addAll(listFilesRecursive(file));
                } else {
                    files.add(file);
                }
            }
        } catch (Exception ignored) {
        }
        return files;
    }
    /**
     * Prefers the telephony device id. It falls back to the Android ID when the manager is
     * missing, when the id is null, or when the call throws.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getDeviceId() {
        String deviceid = "";
        try {
            TelephonyManager tel_manager;
            tel_manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceid = (tel_manager != null) ? (tel_manager.getDeviceId() != null) ? tel_manager.getDeviceId() : getAndroidId() : getAndroidId();
        } catch (Exception e) {
            try {
                deviceid = getAndroidId();
            } catch (Exception ignored) {
            }
        }
        return deviceid;
    }
    /**
     * Returns the first non-loopback address of the requested family, scanning interfaces in
     * order. An IPv6 result loses any zone suffix and is upper-cased, so "fe80::1%wlan0" gives
     * "FE80::1". No match or an exception gives an empty string.
     */
    public String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Text without a colon is treated as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
    public String getKeyValidity() {
        return this.managementPrefs.getString("keyValidity", "43200");
    }
    /**
     * Stored as text; "0.0" comes back when no latitude has been saved.
     */
    public String getLatitude() {
        return this.managementPrefs.getString("LATITUDE", "0.0");
    }
}

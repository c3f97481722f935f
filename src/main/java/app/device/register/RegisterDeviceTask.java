/*
 * Runs one device registration round on a background thread. It gathers scanner and phone details,
 * serializes them into nested XML and sends them to the management server, then decrypts and
 * checks the reply and stores the returned configuration. onPreExecute must run first because it
 * creates the serializer that doInBackground uses. doInBackground leaves its outcome in resultCode
 * and returns a message; onPostExecute uses both to show a toast, broadcast key-generation logs,
 * start dialogs or updates, and schedule a retry. The service-started flag in DeviceManager is set
 * at the start and cleared in onPostExecute when the message is non-empty; RegisterRetryTask reads
 * that flag.
 */
package app.device.register;

import app.response.AppConfig;
import app.response.DeviceInfo;
import app.response.DeviceResponse;
import app.response.ErrorInfo;
import app.response.RegisterResponse;
import app.response.SystemStatus;
import app.response.UidConfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import app.device.CipherHelper;
import app.database.DatabaseHelper;
import app.device.DeviceManager;
import app.device.NetworkUtil;
import app.device.ToastUtil;
import app.device.VersionComparator;

import com.rentevan.mfs100.mfs100api;
import com.vallanor.rdservice.DialogActivity;
import com.vallanor.rdservice.RDSUpdateActivity;
import com.vallanor.rdservice.ServicoActivity;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.common.ErrorMessages;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.keystore.KeyStoreManager;
import app.keystore.DataCrypter;

import model.DateTimeDiff;
import model.DeviceConfig;
import model.DeviceRecord;
import model.PolicyConfig;

import app.evdador.DvcDetail;
import app.evdador.RegDvcReq;
import app.evdador.ReqDvcData;
import app.evdador.RegReqData;
import app.evdador.RegReq;
import app.evdador.SysDetail;

import app.update.AppUpdater;

import app.logging.ErrorLogger;

public class RegisterDeviceTask extends AsyncTask {
    /**
     * Request mode string, compared with a fixed value to choose the toast wording and whether
     * server-sent keys are imported; it is also encrypted into the request key.
     */
    public String mode;
    /**
     * The context is held for the whole background run to reach the database, key store, toasts
     * and activities; toasts use its application context.
     */
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public DeviceManager prefs;
    public Serializer serializer = null;
    public DatabaseHelper dbHelper;
    public CipherHelper crypto;
    /**
     * Controls the toasts and whether the scanner init flag is reset. It is set to false after a
     * successful setup (512), so the final toast for that result is not shown.
     */
    public boolean showDialog;
    public DeviceRecord device;
    /**
     * Filled from the server's cRdsVer; onPostExecute starts the updater when it compares newer
     * than 1.0.4.
     */
    public String cachedRdsVersion = "";
    public KeyStoreManager keyStoreManager;
    /**
     * Outcome code read by onPostExecute's switch. 0 means ready; other values match the returned
     * message, for example 518 not connected, 500 no network, 1503 invalid data, 512 setup done,
     * 401 key validity changed.
     */
    public int resultCode = 0;
    /**
     * Server system configuration, loaded from the database on the cached stage path or taken from
     * the decrypted reply; checkUpdateAvailable reads it afterwards.
     */
    public AppConfig sysConfig = null;
    /**
     * Key-store alias made by hashing the scanner's serial number and model; empty until derived.
     */
    public String dvcKey = "";
    /**
     * keyGenRequested is set whenever a new key pair was attempted, and keyGenFailed tells whether
     * that attempt left no certificate; onPostExecute broadcasts the result only when
     * keyGenRequested is set.
     */
    public boolean keyGenRequested = false;
    public boolean keyGenFailed = false;

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The serializer must exist before doInBackground runs; with it left null, the first write
        // would throw and the catch would return an error message.
        this.serializer = new Persister();
        // The fixed mode value selects the registration wording; any other mode gets the generic
        // wait message.
        if (this.mode.equalsIgnoreCase("903bZH1S42mMgxyNqs/hTA==")) {
            this.showToast("Requesting for register device.\nPlease do not disconnect device.", this.showDialog);
        } else {
            this.showToast("Please wait for a moment...", this.showDialog);
        }
    }

    /**
     * The serializer is left null here and only created in onPreExecute.
     */
    public RegisterDeviceTask(Context context, String mode, boolean showDialog) {
        this.context = context;
        this.prefs = new DeviceManager(context);
        this.mode = mode;
        this.dbHelper = new DatabaseHelper(context);
        this.crypto = new CipherHelper();
        this.keyStoreManager = new KeyStoreManager(context);
        this.showDialog = showDialog;
    }

    @Override
    public Object doInBackground(Object[] param) {
        String errors;

        try {
            // Marks a request as running so RegisterRetryTask does not start another;
            // onPostExecute clears it.
            this.prefs.setServiceStarted(true);
            this.device = this.dbHelper.getInitializedScanner();
            // A record whose handle values are both zero counts as not connected, the same as no
            // record.
            if (this.device == null || (this.device.deviceVariable == 0L && this.device.fileDescriptor == 0)) {
                this.resultCode = 518;
                return "Device not connected";
            }
            DeviceConfig deviceConfig = this.dbHelper.getDeviceConfig(this.device.id,
                    this.prefs.isStage());

            // On stage, a scanner already past level L-1 with a recent, verified init skips the
            // server call. This happens only if the stored system config carries 1.0.4; otherwise
            // the full registration runs.
            if (this.prefs.isStage() && !this.device.level.equals("L-1")
                    && this.checkLastInitAndVerify(deviceConfig)) {
                this.sysConfig = this.dbHelper.getSystemConfig(this.device.id);
                if (this.sysConfig.rdsVer.equals("1.0.4")) {
                    this.resultCode = 0;
                    return "Device is ready to use.";
                }
            }

            if (!NetworkUtil.isNetworkAvailable(this.context)) {
                this.resultCode = 500;
                // With dialogs on, the scanner init flag is reset even though the request cannot
                // be sent.
                if (this.showDialog) {
                    this.dbHelper.resetScannerInitFlag();
                }
                return "Error: Internet not available";
            }

            DvcDetail dvcDetail = new DvcDetail();
            // Overwritten below from the scanner's level, where L-1 is also sent as L0.
            dvcDetail.level = "L0";

            if (this.showDialog) {
                this.dbHelper.resetScannerInitFlag();
            }
            dvcDetail.sr = this.device.serialNo;
            dvcDetail.make = this.device.make;
            dvcDetail.model = this.device.model;
            // dkp is a fresh random 10-character string on each request.
            dvcDetail.dkp = this.prefs.generateRandomString(10);
            dvcDetail.pcbno = this.device.pcbNo;
            dvcDetail.fwver = this.device.firmwareVer;
            dvcDetail.level = this.device.level.equals("L-1") ? "L0" : this.device.level;
            dvcDetail.hasKey = "0";
            dvcDetail.apd = "";
            PolicyConfig policy = this.dbHelper.getPolicy();
            // Only one make and one model are accepted, compared after lower-casing; a null or
            // other value ends the run with 1503 before any key work.
            if (dvcDetail.make == null || !dvcDetail.make.toLowerCase().equals("mantra")) {
                this.resultCode = 1503;
                return "Invalid Data";
            }
            if (dvcDetail.model == null || !dvcDetail.model.toLowerCase().equals("mfs100")) {
                this.resultCode = 1503;
                return "Invalid Data";
            }

            boolean fetch = false;
            // The alias is derived here even on the cached path, so the key checks below use the
            // scanner's own alias.
            this.dvcKey = this.prefs.hashValue(this.device.serialNo, this.device.model);
            // The stored certificate is reused only if the alias exists in the key store, a
            // certificate is stored, and it verifies against that alias; otherwise it is read
            // from, or created in, the key store.
            if (!this.keyStoreManager.containsKey(this.dvcKey) || deviceConfig.signPublicKey == null
                    || !this.keyStoreManager.verifyCertificate(deviceConfig.signPublicKey, this.dvcKey)) {
                fetch = true;
            } else {
                dvcDetail.dvcCert = deviceConfig.signPublicKey;
            }

            if (fetch) {
                // First tries to read an already existing certificate for the alias.
                String dCert = this.keyStoreManager.readCertificateEncoded(this.dvcKey, this.dbHelper, this.device.id);
                if (dCert == null) {
                    // The default of 43200 applies when the policy value is missing, null or not
                    // numeric; any parse failure or null policy is swallowed, and the value is
                    // passed to createKeyPair as is.
                    int interval = 43200;
                    try {
                        interval = Integer.parseInt(policy.keyValidity);
                    } catch (Exception ignored) {
                    }

                    // A second fetch happens only once a new key pair is created. The key
                    // generation is recorded as failed for the broadcast when no pair is created
                    // or the second fetch finds no certificate.
                    if (this.keyStoreManager.createKeyPair(this.dvcKey, interval)) {
                        this.keyGenRequested = true;
                        dCert = this.keyStoreManager.readCertificateEncoded(this.dvcKey, this.dbHelper, this.device.id);
                        this.keyGenFailed = dCert == null;
                    } else {
                        this.keyGenRequested = true;
                        this.keyGenFailed = true;
                    }
                }

                // A still-null certificate is caught by the check that follows.
                dvcDetail.dvcCert = dCert;
            }

            // A null or empty certificate ends the run with 1503 before any system detail is
            // gathered.
            if (dvcDetail.dvcCert == null || dvcDetail.dvcCert.equals("")) {
                this.resultCode = 1503;
                return "Invalid Data";
            }

            SysDetail systemDetail = new SysDetail();
            String systemId = this.prefs.getDeviceId();
            // An empty device id ends the run with 517.
            if (systemId.length() == 0) {
                this.resultCode = 517;
                return "Device IMEI not found.";
            }
            systemDetail.id = systemId;
            systemDetail.CApp = "0";
            // The timestamp pattern is obtained through the cipher helper; the formatted ts must
            // come back unchanged in the reply, or the run ends with 502.
            String timestampFormat = this.crypto.encrypt("NYypcW6cNl6LBZb1gvetkeQP+lFYqj+8");
            systemDetail.ts = this.prefs.formatDate(timestampFormat);
            systemDetail.os = this.prefs.getBuildCodename();
            systemDetail.osv = Build.VERSION.RELEASE;
            systemDetail.osb = this.prefs.getArchitecture();
            systemDetail.osd = this.prefs.getGoogleAccountName();
            systemDetail.osu = this.prefs.getGoogleAccountName();
            String macAddress = this.prefs.getMacAddress(this.crypto.encrypt("6pLvnhoKits="));
            // A null MAC becomes empty and colons are removed, so "aa:bb:cc" is sent as "aabbcc".
            if (macAddress == null) {
                macAddress = "";
            }

            if (macAddress.contains(":")) {
                macAddress = macAddress.replaceAll(":", "");
            }

            systemDetail.mac = macAddress;
            systemDetail.cid = this.prefs.getAndroidId();
            systemDetail.lip = this.prefs.getIpAddress(true);
            systemDetail.pip = this.prefs.getPublicIp();
            systemDetail.other = this.prefs.getSystemInfo();
            systemDetail.osId = this.crypto.encrypt("wXfLRQRExTQ=");
            // The same version literal 1.0.4 is the reference for the cached stage path, the
            // update check and onPostExecute.
            systemDetail.rdsVer = "1.0.4";
            systemDetail.rdsID = this.crypto.encrypt("vlyRm065va/iyUqZ2K0mLg==");
            systemDetail.fcmToken = this.prefs.getFcmToken();
            systemDetail.fcmUpd = this.prefs.getFcmUpdate();
            systemDetail.lat = this.prefs.getLatitude();
            systemDetail.lng = this.prefs.getLongitude();
            // dyk is a random 24-character key sent inside the request; the server's reply payload
            // is decrypted with it below.
            String dyk = this.prefs.generateRandomString(24);
            ReqDvcData requestDetail = new ReqDvcData();
            requestDetail.dyk = dyk;
            requestDetail.dvcDetail = dvcDetail;
            requestDetail.sysDetail = systemDetail;
            RegDvcReq request = new RegDvcReq();
            // The server must echo this aver tag, or the run ends with 501.
            request.aver = "stg";
            request.reqDvcData = requestDetail;
            StringWriter writer = new StringWriter();
            // The inner request is serialized, Base64-encoded and set as the value of an outer
            // RegReq, which is serialized again to form the body that is sent.
            this.serializer.write(request, writer);
            // NO_WRAP encodes the inner XML as a single line.
            String reqString = Base64.encodeToString(writer.toString().getBytes(), Base64.NO_WRAP);
            // A separate CipherHelper instance builds the outer envelope's version field and the
            // request key.
            CipherHelper crypto = new CipherHelper();
            RegReqData payload = new RegReqData();
            payload.ver = crypto.encrypt("nMdIZNENMMM");
            payload.value = reqString;
            RegReq registerRequest = new RegReq();
            registerRequest.regReqData = payload;
            writer = new StringWriter();
            this.serializer.write(registerRequest, writer);
            String xmlData = writer.toString();
            // The request key is the encrypted environment key followed by the encrypted mode.
            String key = crypto.encrypt(this.prefs.getEnvironmentKey()) + crypto.encrypt(this.mode);
            // sendServiceRequest writes the reply body or the error text into this single-element
            // array; a non-zero return code becomes resultCode, and that text becomes the message.
            String[] responseError = new String[1];
            int code = this.prefs.sendServiceRequest(true, systemDetail.id, systemDetail.ts,
                    key, xmlData, 90000L, responseError, 20000);
            String response;
            if (code != 0) {
                this.resultCode = code;
                return responseError[0];
            }

            response = responseError[0];
            if (response.length() > 0) {
                RegisterResponse registerResponse = this.serializer.read(RegisterResponse.class, response);
                if (registerResponse != null) {
                    // regResData is Base64 text of bytes encrypted with dyk; once decrypted, it is
                    // parsed again as a DeviceResponse.
                    byte[] value = Base64.decode(registerResponse.regResData, Base64.NO_WRAP);
                    String responseXml = DataCrypter.decryptWithKey(dyk, value);
                    DeviceResponse resp = this.serializer.read(DeviceResponse.class, responseXml);
                    if (resp != null) {
                        if (resp.resDvcData != null) {
                            ErrorInfo errorInfo = resp.resDvcData.errInfo;
                            if (errorInfo != null) {
                                try {
                                    // A server message that has a link opens ServicoActivity; a
                                    // failure there is only printed, so the error code check still
                                    // runs.
                                    if (errorInfo.msg != null && !errorInfo.msg.equals("") && errorInfo.link != null && !errorInfo.link.equals("")) {
                                        this.openServicoActivity(errorInfo.msg, errorInfo.link);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Any err other than "0" becomes resultCode; err "721" with info
                                // "x" returns "721 :: x". A non-numeric err throws, lands in the
                                // catch and gives 511.
                                if (!errorInfo.err.equals("0")) {
                                    this.resultCode = Integer.parseInt(errorInfo.err);
                                    return errorInfo.err + " :: " + errorInfo.info;
                                }
                            }

                            if (!resp.aver.equals("stg")) {
                                this.resultCode = 501;
                                return "Invalid Version";
                            }
                            if (!resp.ts.equals(systemDetail.ts)) {
                                this.resultCode = 502;
                                return "Invalid timestamp";
                            }

                            // These three parts of the reply are used by the checks and saves
                            // below.
                            this.sysConfig = resp.resDvcData.sysConfig;
                            UidConfig uidConfig = resp.resDvcData.uc;
                            DeviceInfo deviceInfo = resp.resDvcData.dk;

                            try {
                                // The difference is taken in whole minutes and made absolute, and
                                // more than 10 ends the run with 514. For example, server 12:00:00
                                // and device 11:48:30 differ by 690 s, which is 11 minutes after
                                // integer division, so 514 results. Parse errors are ignored and
                                // the run continues.
                                if (this.sysConfig.ServerTime != null) {
                                    Date serverTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH))
                                            .parse(this.sysConfig.ServerTime);
                                    Date deviceTime = Calendar.getInstance().getTime();
                                    long diffTime = (serverTime.getTime() - deviceTime.getTime()) / 1000L / 60L;
                                    if (diffTime < 0L) {
                                        diffTime = Math.abs(diffTime);
                                    }

                                    if (diffTime > 10L) {
                                        this.resultCode = 514;
                                        return "Please sync date time";
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // The system and device config are stored before the status checks, so
                            // they are saved even when a later status rejects the device.
                            if (this.device != null) {
                                this.dbHelper.saveSystemConfig(this.device.id, this.sysConfig);
                                this.dbHelper.saveDeviceConfig(this.device.id, deviceInfo, this.prefs.isStage());
                            }

                            this.dbHelper.saveUidConfig(uidConfig);
                            // Outside the register mode, keys sent by the server are imported when
                            // keyGenFrom is "2" and both key halves are present.
                            if (!this.mode.equals("903bZH1S42mMgxyNqs/hTA==")) {
                                if (this.sysConfig.keyGenFrom.equals("2") && deviceInfo.pri != null && deviceInfo.pub != null) {
                                    this.keyStoreManager.importKeyStore(this.dvcKey, deviceInfo.pri, deviceInfo.pub, deviceInfo.password);
                                }
                            }

                            // The policy is saved before the connection check, which is why 513
                            // reports the policy as set.
                            this.dbHelper.savePolicy(this.sysConfig);
                            this.cachedRdsVersion = this.sysConfig.cRdsVer;
                            // If the scanner library reports the scanner as not connected
                            // (non-zero), the run stops with 513 after the configuration has been
                            // saved.
                            if (this.device == null || mfs100api.isDeviceConnected(this.device.fileDescriptor) != 0) {
                                this.resultCode = 513;
                                return "Device policy set successfully.";
                            }

                            SystemStatus status = resp.resDvcData.sysStatus;
                            // sStatus "0" gives 503 and "2" gives 504; any other value continues
                            // to the device checks.
                            if (status.sStatus.equals("0")) {
                                this.resultCode = 503;
                                return "Your system is inactive";
                            }

                            if (status.sStatus.equals("2")) {
                                this.resultCode = 504;
                                return "Your system is blocked";
                            }
                            // Without both status values, the device counts as unregistered (516).
                            if (deviceInfo.status != null && deviceInfo.aStatus != null) {
                                if (deviceInfo.status.equals("0")) {
                                    this.resultCode = 505;
                                    return "Your device is inactive";
                                }

                                if (deviceInfo.status.equals("2")) {
                                    this.resultCode = 506;
                                    return "Your device is blocked";
                                }

                                // aStatus "0" and "3" both give 507 and "2" gives 508; any other
                                // value continues to setup.
                                if (deviceInfo.aStatus.equals("0")) {
                                    this.resultCode = 507;
                                    return "Your device is not registered on aadhar server";
                                }

                                if (deviceInfo.aStatus.equals("3")) {
                                    this.resultCode = 507;
                                    return "Your device is deregister on aadhar server";
                                } else if (deviceInfo.aStatus.equals("2")) {
                                    this.resultCode = 508;
                                    return "Your device is blocked on aadhar server.";
                                } else {
                                    // Outside stage, a changed key validity is stored and returns
                                    // 401; onPostExecute then deletes the key and config and
                                    // schedules a retry.
                                    if (!this.prefs.isStage()) {
                                        if (this.sysConfig.KeyValidity != null && !this.sysConfig.KeyValidity.equals("")
                                                && !this.prefs.getKeyValidity().equals(this.sysConfig.KeyValidity)) {
                                            this.prefs.setKeyValidity(this.sysConfig.KeyValidity);
                                            this.resultCode = 401;
                                            return "key Validity Changed.";
                                        }
                                    }
                                    // A scanner at L-1, or one whose dc differs from the server's,
                                    // is moved to L0 with the server's dc and reported as 512; a
                                    // matching dc means the device is ready (0).
                                    if (this.device.level.equalsIgnoreCase("L-1")) {
                                        this.device.level = "L0";
                                        this.device.dc = deviceInfo.dc;
                                    } else if (this.device.dc.equalsIgnoreCase(deviceInfo.dc)) {
                                        this.resultCode = 0;
                                        // A non-empty info other than "success" replaces the ready
                                        // message, while resultCode stays 0.
                                        if (errorInfo != null && errorInfo.info != null && !errorInfo.info.trim().equalsIgnoreCase("")
                                                && !errorInfo.info.trim().equalsIgnoreCase("success")) {
                                            return errorInfo.info;
                                        }

                                        return "Device is ready to use.";
                                    } else {
                                        this.device.level = "L0";
                                        this.device.dc = deviceInfo.dc;
                                    }

                                    this.resultCode = 512;
                                    this.showDialog = false;
                                    return "Setup Successfully. Please Sensor unplug and plug again or restart your device.";
                                }
                            } else {
                                this.resultCode = 516;
                                return "Your device is not registered on server";
                            }
                        }
                        // Reached when the decrypted reply has no resDvcData.
                        this.resultCode = 510;
                    }
                }
            } else {
                // An empty reply body also gives 510.
                this.resultCode = 510;
            }
            // Falls through to the generic message 999; resultCode keeps whatever value was set
            // above.
            return ErrorMessages.getMessage(999);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null || !message.toLowerCase().contains("chain validation failed")) {
                ErrorLogger.log(e, new StringBuilder("Error while get register details :: "), this.prefs);
                this.resultCode = 511;
                errors = ErrorTextBuilder.appendException(e, new StringBuilder("Error: "));
                if (!errors.contains("SSLException")) {
                    return errors;
                }

                return "Management server not reachable";
            }

            this.showToast("Please sync date time", this.showDialog);
            this.resultCode = 511;
            errors = "Please sync date time";
        }

        return errors;
    }

    /**
     * Returns true only if dateTime and the certificate exist, the time diff from dateTime is
     * below 1, the derived key is valid and verifies the certificate, and all three UID public
     * keys are non-empty. Any exception gives false.
     */
    public final boolean checkLastInitAndVerify(DeviceConfig config) {
        try {
            long diff = 0L;
            if (config.dateTime == null) {
                return false;
            } else if (config.signPublicKey == null) {
                return false;
            } else {
                // Recreates prefs from the context if it is null before any prefs call.
                if (this.prefs == null) {
                    this.prefs = new DeviceManager(this.context);
                }

                Date prevTime = null;
                Date currentTime = Calendar.getInstance().getTime();
                // Before a fixed cut-off date and within working hours, only the certificate check
                // decides. That check uses dvcKey as it stands, while the later branch derives the
                // alias first.
                if (currentTime.before(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse("2017-10-30 00:01:00")) && this.prefs.isWithinWorkingHours()) {
                    return this.keyStoreManager.verifyCertificate(config.signPublicKey, this.dvcKey);
                }

                // dateTime must match yyyy-MM-dd HH:mm:ss; a parse failure is logged and gives
                // false.
                prevTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).parse(config.dateTime);
                currentTime = Calendar.getInstance().getTime();
                DateTimeDiff dateTimeDiff = this.prefs.getDateTimeDiff(prevTime, currentTime);
                // A null difference is treated as zero days, so the recent-init branch is taken.
                if (dateTimeDiff == null) {
                    dateTimeDiff = new DateTimeDiff();
                    dateTimeDiff.days = 0L;
                }

                diff = dateTimeDiff.days;
                // Only an init less than one whole day old counts as recent: days 0 passes and 1
                // fails.
                if (diff < 1L) {
                    this.dvcKey = this.prefs.hashValue(this.device.serialNo, this.device.model);
                    if (!this.keyStoreManager.containsKey(this.dvcKey) || !this.keyStoreManager.verifyCertificate(config.signPublicKey, this.dvcKey)) {
                        return false;
                    } else {
                        UidConfig uidConfig = this.dbHelper.getUidConfig();
                        boolean configSet = false;
                        // The UID configuration counts as set only when all three keys are
                        // non-null and non-empty.
                        if (uidConfig.sPub != null && uidConfig.sPub.length() > 0 && uidConfig.pPub != null && uidConfig.pPub.length() > 0 && uidConfig.ppPub != null && uidConfig.ppPub.length() > 0) {
                            configSet = true;
                        }

                        if (!configSet) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Error while checkLastInitTimeAndVerify :: "), this.prefs);
            return false;
        }

        return true;
    }

    /**
     * Starts RDSUpdateActivity with the force flag and server version when both server fields are
     * set and VersionComparator.compare returns -1 for 1.0.4 against rdAppVer. Errors are only
     * logged.
     */
    public final void checkUpdateAvailable() {
        try {
            if (this.sysConfig != null) {
                VersionComparator comparator = new VersionComparator();
                if (this.sysConfig.rdAppVer != null && this.sysConfig.rdAppForceUpd != null
                        && comparator.compare("1.0.4", this.sysConfig.rdAppVer) == -1) {
                    Intent intent = new Intent(this.context, RDSUpdateActivity.class);
                    intent.putExtra("rdsIsForceUpdate", this.sysConfig.rdAppForceUpd);
                    intent.putExtra("rdsServerVersion", this.sysConfig.rdAppVer);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("RegisterDetailsReq.checkUpdateAvailable.Error :: "), this.prefs);
        }

    }

    @Override
    public void onPostExecute(Object result) {
        String response = (String) result;
        super.onPostExecute(response);

        if (response.length() != 0)  {
            try {
                Intent intent;
                if (this.device != null && this.keyGenRequested) {
                    if (this.keyGenFailed) {
                        // The broadcast payload order is make, model, level, serial, certificate
                        // serial, the tag KG, a status code (515 failed, 0 succeeded) and a
                        // message.
                        String[] message = new String[]{this.device.make, this.device.model,
                                this.device.level, this.device.serialNo,
                                this.keyStoreManager.readCertificateSerial(this.dvcKey), "KG", "515",
                                "Key Generate Failed"};
                        intent = new Intent();
                        intent.setAction("com.vallanor.keystore.LOG");
                        intent.putExtra("KeyStore_LOG", message);
                        this.context.sendBroadcast(intent);
                    } else {
                        String[] message = new String[]{this.device.make, this.device.model,
                                this.device.level, this.device.serialNo,
                                this.keyStoreManager.readCertificateSerial(this.dvcKey), "KG", "0", ""};
                        intent = new Intent();
                        intent.setAction("com.vallanor.keystore.LOG");
                        intent.putExtra("KeyStore_LOG", message);
                        this.context.sendBroadcast(intent);
                    }
                }

                this.prefs.setServiceStarted(false);
                this.prefs.writeErrorLog("Register details response :: " + response);
                this.showToast(response, this.showDialog);
                try {
                    // Starts the updater when the server's cRdsVer compares above 1.0.4; any
                    // failure is ignored.
                    if (this.cachedRdsVersion != null && this.cachedRdsVersion.length() > 0 && new VersionComparator().compare(this.cachedRdsVersion, "1.0.4") > 0) {
                        AppUpdater.start(this.context);
                    }
                } catch (Exception ignored) {
                }

                this.checkUpdateAvailable();
                switch(this.resultCode) {
                    // -214 and 514 (clock skew) open DialogActivity with a fixed action.
                    case -214:
                    case 514:
                        intent = new Intent(this.context, DialogActivity.class);
                        intent.setAction("C3Ldvz3T8bdpR74h3Brbog==");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                        break;
                    case 0:
                        // Success resets the retry counter to 1 and saves the scanner record,
                        // including any level or dc change.
                        DeviceManager.registerRetryCount = 1;
                        this.dbHelper.saveScannerInfo(this.device);
                        break;
                    case 401:
                        // Retries at most until the counter reaches 3.
                        if (DeviceManager.registerRetryCount == 3) {
                            break;
                        }
                        // Starting from 1, this allows two retries: the counter moves to 2, then
                        // 3, and the third 401 stops.
                        ++DeviceManager.registerRetryCount;
                        this.dbHelper.saveScannerInfo(this.device);
                        if (this.device != null) {
                            // Deleting the stored config and key forces the retry to take the full
                            // path and recreate the certificate.
                            this.dbHelper.deleteDeviceConfig(this.device.id);
                            this.keyStoreManager.deleteKey(this.dvcKey);
                        }

                        (new Handler()).postDelayed(new RegisterRetryTask(this), 5000L);
                        break;
                    case 512:
                        // Saves the new L0 level and dc, then opens DialogActivity with a
                        // different fixed action.
                        this.dbHelper.saveScannerInfo(this.device);
                        intent = new Intent(this.context, DialogActivity.class);
                        intent.setAction("gjsNwM6GNlWCifwk6Jw3Sg==");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            } finally {
                this.prefs.sendUpdateBroadcast();
            }
        }

    }

    /**
     * Opens ServicoActivity with the server message and link as a two-element array under SERVICO;
     * NEW_TASK lets a non-Activity context start it.
     */
    public final void openServicoActivity(String message, String link) {
        Intent intent = new Intent(this.context, ServicoActivity.class);
        intent.setAction("3enQBNm+urLsYb19XgeKq3aXqzabX9SX");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SERVICO", new String[]{message, link});
        this.context.startActivity(intent);
    }

    public final void showToast(final String message, final boolean showDialog) {
        try {
            // Shows a short toast only when showDialog is true and resultCode is not -214; any
            // error while showing it is ignored.
            if (showDialog && this.resultCode != -214) {
                ToastUtil.makeText(this.context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }
}

/*
 * Answers fingerprint-device intents: info requests get DeviceInfo and RDService XML, and capture
 * requests are validated and then handed to a background CaptureTask that drives the scanner
 * library and returns serialized PidData. handleIntent maps the intent action to a request kind
 * and loads the selected scanner and its configs through loadDeviceState. Every request first
 * passes a stored root status, which may start an asynchronous online check that re-enters
 * handleIntent. Results leave through finishWithResult or finishWithPidData, as an activity result
 * or through a ResultReceiver extra, chosen by requestType. The static capture flags,
 * ServiceState.state and the CaptureGate are shared by the UI thread, the capture thread and the
 * broadcast receiver.
 */
package com.vallanor.rdservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevan.mfs100.MFS100Event;
import com.rentevan.mfs100.RDCaptureInfo;
import com.rentevan.mfs100.RefPidData;
import com.rentevan.mfs100.mfs100api;
import com.vallanor.rdservice.sslservice.SecureService;

import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import auth.Data;
import auth.Demo;
import auth.Skey;

import check.RootDetector;

import common.CaptureGate;
import app.device.CipherHelper;
import app.device.DeviceManager;
import app.device.NetworkUtil;
import app.device.ServiceState;
import app.device.ToastUtil;
import app.device.VersionComparator;

import app.response.AppConfig;
import app.response.UidConfig;

import app.keystore.KeyStoreManager;

import app.database.DatabaseHelper;

import model.DeviceConfig;
import model.DeviceRecord;

import dialog.ExpireDialog;
import dialog.ProgressDialog;
import dialog.RootDialog;

import app.common.ErrorMessages;

import info.AddInfo;
import info.DeviceInfo;
import info.RdInterface;
import info.RdServiceInfo;

import listener.ExpireKeyListener;
import listener.ExpireOkListener;

import app.permission.BasePermissionActivity;

import request.Param;
import request.PidData;
import request.PidOpts;
import request.PidRequest;
import request.PidResp;

import app.security.RootChecker;

/**
 * Implements View.OnClickListener only for the next-capture button. Its click releases the
 * CaptureGate that holds the library callback between fingers.
 */
public class RDServiceActivity extends BasePermissionActivity
        implements View.OnClickListener {

    /**
     * Acquired with a ten-minute timeout when a capture starts. closeSession and both finish
     * methods call releaseWakeLock.
     */
    public PowerManager.WakeLock   wakeLock;
    public DeviceConfig                 deviceConfig;
    public UidConfig                    uidConfig;
    public AppConfig                    appConfig;
    public RootDialog                  rootResultDialog;
    /**
     * Supplies device ids, preferences, error logs and find-device broadcasts. It is created in
     * onPermissionsGranted; closeSession creates one if it is still null so its later steps have
     * an instance.
     */
    public DeviceManager               appState;

    public ExpireDialog                expireDialog;

    /**
     * A new gate is made for each capture. The capture thread parks on it between fingers, and
     * onClick, onBackPressed and onStop release it. clearState sets it to null, so the other users
     * check for null or swallow the exception.
     */
    public CaptureGate captureGate;
    public KeyStoreManager         keyStoreManager;

    /**
     * Static, so initViews shuts down any engine left from an earlier instance before making a new
     * one.
     */
    public static TextToSpeech tts;
    /**
     * Set to true only at the end of onPermissionsGranted. Until then onBackPressed, onStop,
     * onDestroy, onConfigurationChanged and onCreate skip their own work.
     */
    public boolean                   _ready                = false;

    public LinearLayout mainLayout;
    public TextView statusView;
    public Button nextCaptureButton;
    public ImageView leftLittleImage, leftRingImage, leftMiddleImage, leftIndexImage, leftThumbImage, rightLittleImage, rightRingImage, rightMiddleImage, rightIndexImage, rightThumbImage;
    /**
     * Static so the button state survives the layout re-inflation in onConfigurationChanged, which
     * reapplies it to the new button.
     */
    public static int _nextButtonVisibility = View.INVISIBLE;

    public DeviceRecord selectedDevice;
    /**
     * fileDescriptor and deviceHandle are copied from the selected scanner record by
     * loadDeviceState and stay 0 when no scanner is stored. Every library call (connect check,
     * capture, stop) uses the descriptor, and RDCapture also takes the handle.
     */
    public int fileDescriptor = 0;
    public long deviceHandle = 0;
    /**
     * capturing is true only while RDCapture blocks on the capture thread. The receiver treats
     * either flag as a capture in progress, and onBackPressed and onStop use capturing to choose
     * between StopCapture and closing the session.
     */
    public static boolean capturing, captureStopped;
    /**
     * Hash of the scanner serial number and model. It names the keystore entry that is checked
     * before info and capture answers, and it is passed to the library in RDCaptureInfo.
     */
    public String keyAlias = "";
    public DatabaseHelper dbHelper;

    public final ActivityHandler handler = new ActivityHandler(this);
    /**
     * Holds the activity weakly, so a capture thread that outlives the activity does not keep it
     * alive. Callers invoke handleMessage directly instead of sending the message, so the code
     * runs on the calling thread, which is usually the capture thread.
     */
    public static class ActivityHandler extends Handler
    {
        public final WeakReference<RDServiceActivity> activityWeakReference;

        public ActivityHandler(RDServiceActivity activity)
        {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try {
                RDServiceActivity activity = activityWeakReference.get();
                if (activity != null) {
                    // Only what 0 is handled. It marks the service idle, detaches the library
                    // callback and hands the PID XML in msg.obj to finishWithPidData.
                    if (msg.what == 0) {
                        ServiceState.state = 1;
                        mfs100api.SetApplicationContext(null);
                        activity.finishWithPidData(String.valueOf(msg.obj));
                    }
                }
            } catch (Exception ignore) { }
        }
    }

    /**
     * Ends the request with no payload. With requestType 0 the whole process exits; otherwise the
     * caller's ResultReceiver gets RESULT_CANCELED with an empty bundle and the activity finishes.
     */
    public final void closeSession() {
        try {
            if (appState == null)
                appState = new DeviceManager(RDServiceActivity.this);

            releaseWakeLock();
            ServiceState.state = 1;

            // unregisterReceiver throws when the receiver was never registered or was already
            // removed. Several end paths call it, so the exception is swallowed here and in the
            // other places.
            try {
                unregisterReceiver(deviceReceiver);
            }
            catch (Exception ignore) { }

            if (requestType == 0) {
                System.exit(0);
            }
            else {
                ResultReceiver receiver = getIntent().getParcelableExtra("KEY_RECEIVER");
                if (receiver != null)
                    receiver.send(Activity.RESULT_CANCELED, new Bundle());
                finish();
            }
        }
        catch (Exception ignore){ }
    }

    /**
     * Handles the device-update broadcast, which is registered in onCreate and
     * onPermissionsGranted and is awaited after appState.sendFindDeviceBroadcast.
     */
    public BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("com.vallanor.rdservice.device.UPDATE")) {
                    // During a capture, a scanner that no longer reports connected ends the
                    // request with error 730. Outside a capture, the update finishes a pending
                    // verification: the progress dialog is dropped and the whole intent is
                    // evaluated again. This re-entry is what completes the verifyRetry cycle in
                    // handleIntent and handleCaptureRequest.
                    if (capturing || captureStopped) {
                        boolean connect = mfs100api.isDeviceConnected(fileDescriptor) == 0;
                        if (!connect) {
                            Message msg = new Message();
                            PidResp resp = buildResponse(730, 0, 0, 0, "0", "0");
                            msg.what = 0;
                            msg.obj = buildPidData(resp, null, null, null, null);
                            handler.handleMessage(msg);
                        }
                    }
                    else {
                        dismissProgress();
                        handleIntent();
                    }
                }
            } catch (Exception e) {
                appState.writeErrorLog("MainActivity.BroadcastReceiver.Error :: " + e.toString());
            }
        }
    };

    /**
     * Runs on its own thread and also receives library events. The constructor registers it
     * through SetApplicationContext, run blocks inside RDCapture, and RDCaptureFeedback is called
     * for each finger while that call is in progress. scores and qualities gain one entry per
     * feedback call and are joined into the response at the end.
     */
    public class CaptureTask implements Runnable, MFS100Event {
        public List<String> fingerPositions, scores, qualities;
        public final int noOfFinger, fingerType, pidFormat;
        public final String pidVersion;
        public int captureCount = 0, captureTimeout;
        public String otp, wadh, env;
        public final Demo demo;
        public final RDServiceActivity activity = RDServiceActivity.this;
        /**
         * captureCount starts at 0, which indexes the first entry of fingerPositions that run uses
         * for the opening prompt. The lists start empty, so a capture that gives no feedback
         * reports "0" for both.
         */
        public CaptureTask(int noOfFinger, int fingerType, int pidFormat, String pidVersion, int captureTimeout, String otp, String wadh, List<String> fingerPositions, String env, Demo demo, byte[] sessionKey) {
            this.noOfFinger = noOfFinger;
            this.fingerType = fingerType;
            this.pidFormat = pidFormat;
            this.pidVersion = pidVersion;
            this.captureTimeout = captureTimeout;
            this.otp = otp;
            this.wadh = wadh;
            this.fingerPositions = fingerPositions;
            this.env = env;
            this.demo = demo;
            this.scores = new ArrayList<>();
            this.qualities = new ArrayList<>();
            this.captureCount = 0;
            try {
                mfs100api.SetApplicationContext(this);
            } catch (Exception ignore){ }
        }

        @Override
        public void RDCaptureFeedback(int ret, int quality, int nfiqScore) {
            try {
                // Negative scores are stored as 0, so the joined score list never holds a negative
                // number.
                if (nfiqScore < 0)
                    nfiqScore = 0;

                if (ret == 0) {
                    scores.add(String.valueOf(nfiqScore));
                    qualities.add(String.valueOf(quality));

                    captureCount++;
                    // handleCaptureRequest builds fingerPositions with exactly noOfFinger entries.
                    // Clamping to its size therefore lands on noOfFinger, and the check below
                    // returns instead of indexing past the end.
                    if (captureCount > noOfFinger)
                        captureCount = fingerPositions.size();

                    // After the last finger there is nothing to prompt for, and RDCapture returns
                    // by itself. Example with noOfFinger 2: the first call makes captureCount 1,
                    // prompts for fingerPositions[1] and waits; the second call makes it 2 and
                    // returns at once.
                    if (captureCount == noOfFinger)
                        return;

                    playSound(R.raw.finger_snap);
                    showFingerMessage("3", fingerPositions.get(captureCount));
                    showFingerMessage("4");

                    // block the callback until the user asks for the next capture
                    try {
                        // capturing is set under the gate's lock so onBackPressed and onStop can
                        // see that this thread is parked. waitForRelease then holds the library
                        // callback, and with it the capture, until the next button, back or stop
                        // releases the gate.
                        captureGate.lock.lock();
                        captureGate.capturing = true;
                        captureGate.lock.unlock();
                        captureGate.waitForRelease();
                    } catch (InterruptedException ignore) {
                    }
                }
                else if (ret == -1140) {
                    // Same flow as a success but with zeros and the long beep, so the user is
                    // still asked for the next finger.
                    scores.add(String.valueOf(0));
                    qualities.add(String.valueOf(0));

                    captureCount++;
                    if (captureCount > noOfFinger)
                        captureCount = fingerPositions.size();

                    if (captureCount == noOfFinger)
                        return;

                    playSound(R.raw.longbeep);
                    showFingerMessage("3", fingerPositions.get(captureCount));
                    showFingerMessage("4");

                    try {
                        captureGate.lock.lock();
                        captureGate.capturing = true;
                        captureGate.lock.unlock();
                        captureGate.waitForRelease();
                    } catch (InterruptedException ignore) {
                    }
                }
                else {
                    // captureCount stays where it is, so no further prompt appears and the library
                    // decides how the capture ends.
                    scores.add(String.valueOf(0));
                    qualities.add(String.valueOf(0));
                }
            } catch (Exception ignore) {
            }
        }

        /**
         * Parses both stamps with the same pattern and returns the whole seconds between them. For
         * example, 10:00:05 to 10:00:17 on the same day gives "12". If either stamp fails to
         * parse, the result is "1".
         */
        public final String getSeconds(String format, String startTime, String endTime) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                Date startDate = sdf.parse(startTime);
                Date endDate = sdf.parse(endTime);

                long elapsed = endDate.getTime() - startDate.getTime();
                return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(elapsed));
            }
            catch (Exception ignore) { }
            return "1";
        }

        /**
         * Posts to the UI thread because both feedback and run execute on the capture thread. The
         * first argument selects the action: "3" shows a finger prompt for the position given as
         * the second argument, and "4" shows the next button.
         */
        public final void showFingerMessage(String... msg) {
            runOnUiThread(new com.vallanor.rdservice.ScanStatusRunnable(this, msg));
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                String dpId, rdsId, mi, dc;
                PidResp dataBlockResp;
                RDCaptureInfo rdci;

                dpId = appConfig.dpId;
                rdsId = appConfig.rdsId;
                mi = appConfig.mi;
                dc = selectedDevice.dc.toLowerCase();
                rdci = new RDCaptureInfo();

                // Missing or empty wadh becomes an empty string rather than null before it reaches
                // the library.
                rdci.wadh = wadh != null && wadh.length() > 0 ? wadh : "";
                // Copies each non-null demographic field. dLen counts the sections present (lang,
                // pa, pfa, pi, pv) and oLen notes that an OTP or PIN was supplied. Numeric fields
                // that fail to parse are stored as 0.
                if (demo != null) {
                    int dLen = 0;
                    int oLen = 0;

                    if (demo.lang != null) { rdci.demo_lang = demo.lang; dLen++; }

                    if (demo.pa != null) {
                        dLen++;
                        if (demo.pa.co != null) rdci.pa_co = demo.pa.co;
                        if (demo.pa.country != null) rdci.pa_country = demo.pa.country;
                        if (demo.pa.dist != null) rdci.pa_dist = demo.pa.dist;
                        if (demo.pa.house != null) rdci.pa_house = demo.pa.house;
                        if (demo.pa.lm != null) rdci.pa_lm = demo.pa.lm;
                        if (demo.pa.loc != null) rdci.pa_loc = demo.pa.loc;
                        if (demo.pa.ms != null) rdci.pa_ms = demo.pa.ms;
                        if (demo.pa.pc != null) rdci.pa_pc = demo.pa.pc;
                        if (demo.pa.po != null) rdci.pa_po = demo.pa.po;
                        if (demo.pa.state != null) rdci.pa_state = demo.pa.state;
                        if (demo.pa.street != null) rdci.pa_street = demo.pa.street;
                        if (demo.pa.subdist != null) rdci.pa_subdist = demo.pa.subdist;
                        if (demo.pa.vtc != null) rdci.pa_vtc = demo.pa.vtc;
                    }

                    if (demo.pfa != null) {
                        dLen++;
                        if (demo.pfa.av != null) rdci.pfa_av = demo.pfa.av;
                        if (demo.pfa.lav != null) rdci.pfa_lav = demo.pfa.lav;
                        if (demo.pfa.lmv != null) {
                            try { rdci.pfa_lmv = Integer.parseInt(demo.pfa.lmv); }
                            catch (Exception ignore) { rdci.pfa_lmv = 0; }
                        }
                        if (demo.pfa.ms != null) rdci.pfa_ms = demo.pfa.ms;
                        if (demo.pfa.mv != null) {
                            try { rdci.pfa_mv = Integer.parseInt(demo.pfa.mv); }
                            catch (Exception ignore) { rdci.pfa_mv = 0; }
                        }
                    }

                    if (demo.pi != null) {
                        dLen++;
                        if (demo.pi.age != null) {
                            try { rdci.pi_age = Integer.parseInt(demo.pi.age); }
                            catch (Exception ignore) { rdci.pi_age = 0; }
                        }

                        if (demo.pi.dob != null) {
                            // With format 0 the date of birth is passed on as text. Otherwise it
                            // is split on dashes into year, month and day, in that order. A value
                            // with no dash is taken as the year alone, and any parse error sets
                            // all three parts to 0.
                            if (pidFormat == 0)
                                rdci.pi_dob = demo.pi.dob;
                            else {
                                try {
                                    if (demo.pi.dob.contains("-")) {
                                        String[] dobSplit = demo.pi.dob.split("-");
                                        rdci.pi_dob_year = Integer.parseInt(dobSplit[0]);
                                        rdci.pi_dob_month = Integer.parseInt(dobSplit[1]);
                                        rdci.pi_dob_date = Integer.parseInt(dobSplit[2]);
                                    }
                                    else
                                        rdci.pi_dob_year = Integer.parseInt(demo.pi.dob);
                                }
                                catch (Exception ignore) {
                                    rdci.pi_dob_date = 0;
                                    rdci.pi_dob_month = 0;
                                    rdci.pi_dob_year = 0;
                                }
                            }
                        }

                        if (demo.pi.dobt != null) rdci.pi_dobt = demo.pi.dobt;
                        if (demo.pi.email != null) rdci.pi_email = demo.pi.email;
                        if (demo.pi.gender != null) rdci.pi_gender = demo.pi.gender;
                        if (demo.pi.lmv != null) {
                            try { rdci.pi_lmv = Integer.parseInt(demo.pi.lmv); }
                            catch (Exception ignore) { rdci.pi_lmv = 0; }
                        }
                        if (demo.pi.lname != null) rdci.pi_lname = demo.pi.lname;
                        if (demo.pi.ms != null) rdci.pi_ms = demo.pi.ms;
                        if (demo.pi.mv != null) {
                            try { rdci.pi_mv = Integer.parseInt(demo.pi.mv); }
                            catch (Exception ignore) { rdci.pi_mv = 0; }
                        }
                        if (demo.pi.name != null) rdci.pi_name = demo.pi.name;
                        if (demo.pi.phone != null) rdci.pi_phone = demo.pi.phone;
                    }

                    if (demo.pv != null) {
                        dLen++;
                        if (demo.pv.otp != null && demo.pv.otp.length() > 0) { rdci.pv_otp = demo.pv.otp; oLen = 1; }
                        // The request-level otp is assigned after the pv otp, so it wins when both
                        // are present. A PIN also sets oLen to 1.
                        if (otp != null && otp.length() > 0) { rdci.pv_otp = otp; oLen = 1; }
                        if (demo.pv.pin != null) { rdci.pv_pin = demo.pv.pin; oLen = 1; }
                    }

                    // These are 1/0 presence markers, not counts. For example, a demo block with
                    // pi and pv gives dLen 2 but demo_len 1.
                    rdci.demo_len = (dLen > 0 ? 1 : 0);
                    rdci.otp_len = oLen;
                }

                // The request OTP is applied even when there is no demo block, and it again
                // overrides any demo OTP.
                if (otp != null && otp.length() > 0) {
                    rdci.pv_otp = otp;
                    rdci.otp_len = 1;
                }

                rdci.pidFormat = pidFormat;
                rdci.noOfFinger = noOfFinger;

                // 0 maps to FMR and 1 to FIR; any other value maps to BOTH. handleCaptureRequest
                // passes only 0, 1 or 2.
                if (fingerType == 0)
                    rdci.fingerType = "FMR";
                else if (fingerType == 1)
                    rdci.fingerType = "FIR";
                else
                    rdci.fingerType = "BOTH";

                rdci.aliasName = keyAlias;
                rdci.fingerPosition = fingerPositions;
                rdci.DPId = dpId;
                rdci.RDSId = rdsId;
                rdci.RDSVer = "1.0.4";
                rdci.PidVer = pidVersion;
                rdci.DC = dc;
                rdci.compressionType = 1;

                // No face data is captured, so the face fields are set empty with length 0.
                rdci.faceType = "";
                rdci.faceData = new byte[0];
                rdci.faceDataLen = 0;

                rdci.MI = mi;
                rdci.env = env;

                // Only environment "S" loads a public key, decoded from uidConfig.sPub. Any other
                // environment leaves that field unset, and a decode error is only printed, so the
                // capture still goes ahead.
                try {
                    if (env != null) {
                        if (env.equals("S")) {
                            if (uidConfig != null && uidConfig.sPub != null)
                                rdci.uidaiPublicKey = Base64.decode(uidConfig.sPub, Base64.NO_WRAP);
                        }
                        else if (rdci.env.equals("PP")) {
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Shows the prompt for the first position before capture starts; later prompts
                // come from RDCaptureFeedback.
                if (fingerPositions.size() > 0)
                    showFingerMessage("3", fingerPositions.get(captureCount));

                String currentDateAndTime = appState.formatDate("yyyy-MM-dd'T'HH:mm:ss");
                // The flags bracket the blocking call so the receiver, onBackPressed and onStop
                // know whether StopCapture has anything to stop.
                capturing = true;
                RefPidData pidData = new RefPidData();
                int ret = mfs100api.RDCapture(fileDescriptor, deviceHandle, captureTimeout, rdci, pidData);
                capturing = false;
                captureStopped = false;

                String endDateAndTime = appState.formatDate("yyyy-MM-dd'T'HH:mm:ss");

                // Nonzero library codes become response codes: -1140 becomes 700, -1319 and -1307
                // become 730, and -1309 becomes 740. Any other code is reported unchanged, and its
                // text comes from ErrorMessages.
                if(ret != 0){
                    playSound(R.raw.longbeep);

                    if (ret == -1140)
                        ret = 700;
                    else if (ret == -1319 || ret == -1307)
                        ret = 730;
                    else if (ret == -1309)
                        ret = 740;

                    PidResp resp = buildResponse(ret, 0, 0, 0, "0", "0");

                    msg.what = 0;
                    msg.obj = buildPidData(resp, null, null, null, null);
                }
                else{
                    playSound(R.raw.finger_snap);
                    // The PID bytes, session key and HMAC are Base64 encoded with NO_WRAP, so each
                    // is a single line with no breaks inside its XML value.
                    String pid = Base64.encodeToString(pidData.pidXMLData, Base64.NO_WRAP);
                    String skey = Base64.encodeToString(pidData.sKey, Base64.NO_WRAP);
                    String hmac = Base64.encodeToString(pidData.hMac, Base64.NO_WRAP);

                    Data data = new Data();
                    // Format 0 is marked with data type "X" and format 1 with "P", matching the
                    // choice made for the dob fields above.
                    if (pidFormat == 0)
                        data.type = "X";
                    else
                        data.type = "P";

                    Skey fskey = new Skey();
                    fskey.ci = pidData.ci;
                    fskey.value = skey;

                    data.value = pid;

                    Looper.prepare();

                    String tspTime = getSeconds("yyyy-MM-dd'T'HH:mm:ss", currentDateAndTime, endDateAndTime);

                    try {
                        tspTime = String.valueOf(Integer.parseInt(tspTime) / noOfFinger);
                    }
                    catch (Exception ignore){ }

                    String scores = "0";
                    String qualities = "0";
                    if (this.scores.size() > 0 && this.qualities.size() > 0) {
                        // Joins the lists without brackets, spaces or plus signs. For example,
                        // scores [3, 4] become "3,4". If either list is empty, both fields stay
                        // "0".
                        scores = this.scores.toString().replace("[", "").replace("]","").replaceAll("[\\s+]", "");
                        qualities = this.qualities.toString().replace("[", "").replace("]","").replaceAll("[\\s+]", "");
                    }

                    // fCount counts only the fingers with a nonzero quality, so a -1140 finger
                    // (stored as quality 0) is left out. For example, qualities [55, 0] give 1.
                    int count = 0;
                    for(int i = 0; i < this.qualities.size(); i++) {
                        if (!this.qualities.get(i).equalsIgnoreCase("0"))
                            count += 1;
                    }
                    dataBlockResp = buildResponse(0, count, fingerType, 0, scores, qualities);

                    msg.what = 0;
                    // DeviceInfo receives the signing public key as mc, so it carries the full
                    // device identity as long as the scanner still reports connected.
                    msg.obj = buildPidData(dataBlockResp, buildDeviceInfo(deviceConfig.signPublicKey), fskey, hmac, data);
                }

                handler.handleMessage(msg);
            }
            catch (Exception e) {
                PidResp resp = buildResponse(730, 0, 0, 0, "0", "0");
                appState.writeErrorLog("Error while generate pid block :: " + e.toString());

                msg.what = 0;
                msg.obj = buildPidData(resp, null, null, null, null);
                handler.handleMessage(msg);
            }
            finally {
                capturing = false;
                captureStopped = false;
            }
        }

        /**
         * Applies one showFingerMessage request on the UI thread. The first element picks the
         * action and the rest are its arguments.
         */
        class ScanStatusRunnable implements Runnable {
            final String[] data;

            ScanStatusRunnable(String... data) {
                this.data = data;
            }

            @Override
            public void run() {
                try {
                    if (data == null || data.length == 0)
                        return;

                    // "3": ask for the given finger position
                    if (data[0].equals("3") && data.length > 1) {
                        String position = data[1].toUpperCase(Locale.ENGLISH);
                        if (position.equals("UNKNOWN"))
                            statusView.setText("Place your finger on scanner");
                        else
                            statusView.setText("Place your " + position.replace("_", " ").toLowerCase(Locale.ENGLISH) + " on scanner");

                        // All ten images are hidden first, so at most one finger highlight is
                        // visible. A position outside the ten names highlights nothing.
                        hideFingerImages();
                        ImageView image = null;
                        switch (position) {
                            case "LEFT_LITTLE": image = leftLittleImage; break;
                            case "LEFT_RING": image = leftRingImage; break;
                            case "LEFT_MIDDLE": image = leftMiddleImage; break;
                            case "LEFT_INDEX": image = leftIndexImage; break;
                            case "LEFT_THUMB": image = leftThumbImage; break;
                            case "RIGHT_LITTLE": image = rightLittleImage; break;
                            case "RIGHT_RING": image = rightRingImage; break;
                            case "RIGHT_MIDDLE": image = rightMiddleImage; break;
                            case "RIGHT_INDEX": image = rightIndexImage; break;
                            case "RIGHT_THUMB": image = rightThumbImage; break;
                            default: break;
                        }
                        if (image != null)
                            image.setVisibility(View.VISIBLE);
                    }
                    // "4": let the user start the next capture
                    else if (data[0].equals("4")) {
                        nextCaptureButton.setVisibility(View.VISIBLE);
                        _nextButtonVisibility = View.VISIBLE;
                    }
                }
                catch (Exception ignore) { }
            }
        }
    }

    /**
     * Drops the references to the scanner record, the configs, the key store manager and the gate.
     * Both finish methods call it first, so callbacks that arrive later find null.
     */
    public final void clearState() {
        try {
            if (selectedDevice != null)
                selectedDevice = null;
        }
        catch (Exception ignore) { }
        try {
            if (appConfig != null)
                appConfig = null;
        }
        catch (Exception ignore) { }
        try {
            if (deviceConfig != null)
                deviceConfig = null;
        }
        catch (Exception ignore) { }
        try {
            if (uidConfig != null)
                uidConfig = null;
        }
        catch (Exception ignore) { }
        try {
            if (keyStoreManager != null)
                keyStoreManager = null;
        }
        catch (Exception ignore) { }
        try {
            if (captureGate != null) {
                captureGate = null;
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * Returns info XML. With requestType 0 it is sent as activity result extras; otherwise it goes
     * through the KEY_RECEIVER ResultReceiver, and with no receiver the caller gets nothing but
     * the finish.
     */
    public final void finishWithResult(String dInfo, String rService) {
        try {
            clearState();
            releaseWakeLock();
            try {
                unregisterReceiver(deviceReceiver);
            }
            catch (Exception ignore) { }
            if (requestType == 0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("DEVICE_INFO", dInfo);
                resultIntent.putExtra("RD_SERVICE_INFO", rService);
                setResult(Activity.RESULT_OK, resultIntent);
            }
            else {
                try {
                    ResultReceiver receiver = getIntent().getParcelableExtra("KEY_RECEIVER");
                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        // requestType 1 gets only the RDService XML, 2 gets only the DeviceInfo
                        // XML, and any other nonzero value gets both.
                        if (requestType == 1)
                            bundle.putString("RD_SERVICE_INFO", rService);
                        else if (requestType == 2)
                            bundle.putString("DEVICE_INFO", dInfo);
                        else {
                            bundle.putString("RD_SERVICE_INFO", rService);
                            bundle.putString("DEVICE_INFO", dInfo);
                        }
                        receiver.send(Activity.RESULT_OK, bundle);
                    }
                }
                catch (Exception ignore){ }
            }
            finish();
        }
        catch (Exception ignore) { }
    }

    /**
     * Same delivery rules as finishWithResult, but with a single PID_DATA string, which holds
     * either a capture or an error response.
     */
    public final void finishWithPidData(String pidXml) {
        try {
            clearState();
            releaseWakeLock();
            try {
                unregisterReceiver(deviceReceiver);
            }
            catch (Exception ignore) { }
            if (requestType == 0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("PID_DATA", pidXml);
                setResult(Activity.RESULT_OK, resultIntent);
            }
            else {
                try {
                    ResultReceiver receiver = getIntent().getParcelableExtra("KEY_RECEIVER");
                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("PID_DATA", pidXml);
                        receiver.send(Activity.RESULT_OK, bundle);
                    }
                }
                catch (Exception ignore){ }
            }
            finish();
        }
        catch (Exception ignore) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            playSound(R.raw.longbeep);
            captureStopped = false;
            ServiceState.state = 1;

            PidResp resp = buildResponse(999, 0, 0, 0, "0", "0");
            String pData = buildPidData(resp, null, null, null, null);
            finishWithPidData(pData);
        }
        catch (Exception ignore) { }
    }

    /**
     * Back is ignored until setup has finished. If a capture is running it is stopped and run
     * reports the outcome; otherwise the session is closed.
     */
    @Override public void onBackPressed() {
        if (_ready) {
            try {
                captureStopped = false;
                // When the capture thread is parked at the gate between fingers, it is released
                // first. 1.5 s later a still-running capture is stopped, or the session is closed
                // if RDCapture has already returned.
                if (captureGate != null && captureGate.capturing) {
                    captureGate.release();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (capturing)
                                    mfs100api.StopCapture(fileDescriptor);
                                else
                                    closeSession();
                            }
                            catch (Exception ignore) { }
                        }
                    }, 1500);
                }
                else {
                    // With no parked thread, a running capture is stopped. RDCapture then returns
                    // and run delivers the result, so the session is not closed here.
                    if (capturing)
                        mfs100api.StopCapture(fileDescriptor);
                    else
                        closeSession();
                }
            }
            catch (Exception e) {
                // If the steps above throw, the same choice between stopping and closing is
                // retried after 1 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (capturing)
                                mfs100api.StopCapture(fileDescriptor);
                            else
                                closeSession();

                        }
                        catch (Exception ignore) { }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The layout is inflated again, so initViews looks up every view field anew and the static
     * visibilities are reapplied. Any dialog that was showing is dismissed and rebuilt against the
     * new views.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_main);

        if (_ready) {
            try {
                initViews();

                nextCaptureButton.setVisibility(_nextButtonVisibility);

                mainLayout.setVisibility(_mainVisibility);

                // The old dialog is dismissed before a new one is made, so only one expire dialog
                // is on screen. The flag is set again for the new one.
                if (expireDialogShown) {
                    try {
                        if (expireDialog != null) {
                            expireDialog.dismiss();
                            expireDialogShown = false;
                            expireDialog = null;
                        }
                    } catch (Exception ignore) { }

                    try {
                        expireDialogShown = true;
                        expireDialog = new ExpireDialog(this);
                        expireDialog.show();
                        expireDialog.okButton.setOnClickListener(new ExpireOkListener(this));
                        expireDialog.setOnKeyListener(new ExpireKeyListener(this));
                    } catch (Exception ignore) { }
                }

                if (resultDialogShown) {
                    try {
                        if (rootResultDialog != null) {
                            rootResultDialog.dismiss();
                            resultDialogShown = false;
                            rootResultDialog = null;
                        }
                    } catch (Exception ignore) { }

                    showResultDialog();
                }

                // Dismissing clears progressDialogShown, and showing sets it again. The new dialog
                // takes progressMessage, so its text is kept.
                if (progressDialogShown) {
                    dismissProgress();
                    showProgressDialog();
                }
            }
            catch (Exception ignore) { }
        }
    }
    
    /**
     * After setup, destroying the activity marks the service idle, removes the receiver and
     * deletes the app cache directory through appState.
     */
    @Override public void onDestroy() {
        try {
            if (_ready) {
                ServiceState.state = 1;
                try {
                    unregisterReceiver(deviceReceiver);
                }
                catch (Exception ignore) { }
                appState.deleteRecursive(appState.context.getCacheDir());
            }
        }
        catch (Exception ignore) { }

        try {
            super.onDestroy();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only in production, a running or parked capture is stopped when the activity stops, using
     * the same release-then-stop timing as onBackPressed. Unlike back, it never closes the session
     * here.
     */
    @Override
    public void onStop() {
        if (_ready && appState.isProduction()) {
            captureStopped = false;
            try {
                if (captureGate != null && captureGate.capturing) {
                    captureGate.release();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (capturing)
                                    mfs100api.StopCapture(fileDescriptor);
                            } catch (Exception ignore) {
                            }
                        }
                    }, 1500);
                } else {
                    try {
                        if (capturing)
                            mfs100api.StopCapture(fileDescriptor);
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception e) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (capturing)
                                mfs100api.StopCapture(fileDescriptor);
                        } catch (Exception ignore) {
                        }
                    }
                }, 1000);
            }
        }

        try {
            super.onStop();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 0 means no root problem and makes showResultDialog return without showing anything. Nonzero
     * values come from RootDetector, from the online check, or are -1001, which is set for a known
     * rooted handset and for no network.
     */
    public int rootedStatus = 0;
    public String rootMsg = "", progressMessage = "Checking handset root status. Please wait...";
    /**
     * Read from the TYPE extra in handleIntent. 0 returns results through setResult; other values
     * go through the KEY_RECEIVER ResultReceiver, with 1 and 2 limiting which info XML is sent.
     */
    public int requestType = 0;

    /**
     * Static for the same reason as _nextButtonVisibility. handleCaptureRequest sets it to VISIBLE
     * when a capture starts.
     */
    public static int _mainVisibility = View.GONE;

    /**
     * errCode 0 gets the text "Capture Success"; any other code gets its text from ErrorMessages.
     * Iris and face fields are always "0", and pCount is taken from the caller.
     */
    public final PidResp buildResponse(int errCode, int fCount, int fType, int pCount, String nmPoints, String qScore) {
        PidResp resp = new PidResp();
        try {
            resp.errCode = String.valueOf(errCode);
            resp.errInfo = errCode == 0 ? "Capture Success" : ErrorMessages.getMessage(errCode);
            resp.fCount = String.valueOf(fCount);
            resp.fType = String.valueOf(fType);
            resp.iCount = "0";
            resp.iType = "0";
            resp.pCount = String.valueOf(pCount);
            resp.pType = "0";
            resp.nmPoints = nmPoints;
            resp.qScore = qScore;
        }
        catch (Exception ignore) { }
        return resp;
    }

    /**
     * Used when the error text comes from the root checks instead of ErrorMessages. All counts and
     * scores are "0".
     */
    public final PidResp buildErrorResponse(int errCode, String errInfo) {
        PidResp resp = new PidResp();
        try {
            resp.errCode = String.valueOf(errCode);
            resp.errInfo = errInfo;
            resp.fCount = String.valueOf(0);
            resp.fType = String.valueOf(0);
            resp.iCount = "0";
            resp.iType = "0";
            resp.pCount = "0";
            resp.pType = "0";
            resp.nmPoints = "0";
            resp.qScore = "0";
        }
        catch (Exception ignore) { }
        return resp;
    }

    /**
     * Every field starts empty, with rdsVer "1.0.4". dpId, rdsId and mi come from appConfig when
     * it is loaded. Its additional info always lists srno, sysid and ts, in that order.
     */
    public final DeviceInfo buildDeviceInfo(String mc) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.dpId = "";
            deviceInfo.rdsId = "";
            deviceInfo.rdsVer = "1.0.4";
            deviceInfo.dc = "";
            deviceInfo.mc = "";
            deviceInfo.mi = "";

            Param srno = new Param();
            srno.name = "srno";
            srno.value = "";

            try {
                if (appConfig != null) {
                    deviceInfo.dpId = appConfig.dpId;
                    deviceInfo.rdsId = appConfig.rdsId;
                    deviceInfo.rdsVer = "1.0.4";
                    deviceInfo.mi = appConfig.mi;
                }

                // Device code, mc and serial number are filled only when a key is given and the
                // scanner reports connected. Otherwise dc, mc and srno stay empty. A failure here
                // is logged, and the partly filled object is still returned.
                if (mc != null && (mfs100api.isDeviceConnected(fileDescriptor) == 0)) {
                    deviceInfo.dpId = appConfig.dpId;
                    deviceInfo.rdsId = appConfig.rdsId;
                    deviceInfo.rdsVer = "1.0.4";
                    deviceInfo.dc = selectedDevice.dc.toLowerCase();
                    deviceInfo.mc = mc;
                    deviceInfo.mi = appConfig.mi;
                    srno.value = selectedDevice.serialNo;
                }
            }
            catch (Exception e) {
                appState.writeErrorLog("Error while generate device info :: " + e.toString());
            }

            Param sysid = new Param();
            sysid.name = "sysid";
            sysid.value = appState.getDeviceId();

            Param ts = new Param();
            ts.name = "ts";
            ts.value = appState.getCurrentTimestamp();

            AddInfo add_info = new AddInfo();

            ArrayList<Param> prms = new ArrayList<>();
            prms.add(srno);
            prms.add(sysid);
            prms.add(ts);

            add_info.params = prms;
            deviceInfo.add_info = add_info;
        }
        catch (Exception ignore) { }

        return deviceInfo;
    }

    /**
     * Puts together the PidData root with the response and whichever optional parts are present.
     * Null skey, deviceInfo or data and a null or empty hmac are left out, so error responses
     * carry only Resp.
     */
    public final String buildPidData(PidResp resp, DeviceInfo deviceInfo, Skey skey, String hmac, Data data) {
        try {
            PidData pidData = new PidData();

            pidData.resp = resp;

            if (skey != null) {
                pidData.skey = skey;
            }

            if (hmac != null && hmac.length() > 0)
                pidData.hmac = hmac;

            if (deviceInfo != null)
                pidData.deviceInfo = deviceInfo;

            if (data != null)
                pidData.data = data;

            // Serialized with the Simple XML Persister according to the annotations on PidData and
            // its parts.
            Serializer serializer = new Persister();
            StringWriter writer = new StringWriter();
            serializer.write(pidData, writer);
            return  writer.toString();
        }
        catch (Exception e) {
            appState.writeErrorLog("Error while generate pid data :: " + e.toString());
            // If serialization fails, a fixed Resp with code 740 and all counts 0 is returned, so
            // the caller always gets parseable PID XML.
            return "<PidData><Resp errCode=\"740\" errInfo=\"" + ErrorMessages.getMessage(740) + "\" fCount=\"0\" fType=\"0\" iCount=\"0\" iType=\"0\" nmPoints=\"0\" pCount=\"0\" pType=\"0\" qScore=\"0\"/></PidData>";
        }
    }

    /**
     * Lists the two interfaces, CAPTURE and DEVICEINFO, with their action paths, and turns the
     * numeric status into the status attribute.
     */
    public final RdServiceInfo buildRdServiceInfo(int status) {
        RdServiceInfo rdServiceInfo = new RdServiceInfo();
        try {
            ArrayList<RdInterface> interfaces = new ArrayList<>();
            RdInterface rInterface = new RdInterface();

            rInterface.id = "CAPTURE";
            rInterface.path = "in.gov.uidai.rdservice.fp.CAPTURE";

            interfaces.add(rInterface);

            rInterface = new RdInterface();
            rInterface.id = "DEVICEINFO";
            rInterface.path = "in.gov.uidai.rdservice.fp.INFO";

            interfaces.add(rInterface);

            rdServiceInfo.info = "Example Authentication Vendor Device Manager";
            rdServiceInfo.Interface = interfaces;

            // 0 becomes READY, 1 and 2 become NOTREADY, and 3 becomes USED. Any other number falls
            // back to READY. handleIntent passes 3 when a capture is already in progress.
            switch (status) {
                case 0:
                    rdServiceInfo.status = "READY";
                    break;
                case 1:
                case 2:
                    rdServiceInfo.status = "NOTREADY";
                    break;
                case 3:
                    rdServiceInfo.status = "USED";
                    break;
                default:
                    rdServiceInfo.status = "READY";
                    break;
            }
        }
        catch (Exception e) {
            appState.writeErrorLog("Error while generate RDService :: " + e.toString());
        }
        return rdServiceInfo;
    }

    /**
     * Same layout as a serialized empty DeviceInfo, with sysid and ts filled from appState.
     * deviceInfoXml uses it when serialization fails.
     */
    public final String defaultDeviceInfoXml() {
        return "<DeviceInfo dc=\"\" dpId=\"\" mc=\"\" mi=\"\" rdsId=\"\" rdsVer=\"1.0.4\"><additional_info><Param name=\"srno\" value=\"\"/><Param name=\"sysid\" value=\"" + appState.getDeviceId()+ "\"/><Param name=\"ts\" value=\"" + appState.getCurrentTimestamp()+"\"/></additional_info></DeviceInfo>";
    }

    /**
     * Serializes the result of buildDeviceInfo. Passing null for mc always gives the form without
     * device identity.
     */
    public final String deviceInfoXml(String mc) {
        try {
            Serializer serializer = new Persister();
            DeviceInfo deviceInfo = buildDeviceInfo(mc);

            StringWriter writer = new StringWriter();
            serializer.write(deviceInfo, writer);
            return  writer.toString();
        }
        catch (Exception e) {
            appState.writeErrorLog("Error while get device info :: " + e.toString());
            return defaultDeviceInfoXml();
        }
    }

    /**
     * Serializes buildRdServiceInfo(status) and falls back to fixed XML that carries the same
     * status on failure.
     */
    public final String rdServiceXml(int status) {
        try {
            Serializer serializer = new Persister();
            RdServiceInfo rdServiceInfo = buildRdServiceInfo(status);

            StringWriter writer = new StringWriter();
            serializer.write(rdServiceInfo, writer);
            return  writer.toString();
        }
        catch (Exception e) {
            appState.writeErrorLog("Error while get RDService :: " + e.toString());
            return defaultRdServiceXml(status);
        }
    }

    /**
     * Repeats the status mapping of buildRdServiceInfo, so the fallback reports the same status
     * word as the normal path.
     */
    public final String defaultRdServiceXml(int status) {
        String _status = "";
        switch (status) {
            case 0:
                _status = "READY";
                break;
            case 1:
            case 2:
                _status = "NOTREADY";
                break;
            case 3:
                _status = "USED";
                break;
            default:
                _status = "READY";
                break;
        }
        return "<RDService info=\"Example Authentication Vendor Device Manager\" status=\"" + _status + "\"><Interface id=\"CAPTURE\" path=\"in.gov.uidai.rdservice.fp.CAPTURE\"/><Interface id=\"DEVICEINFO\" path=\"in.gov.uidai.rdservice.fp.INFO\"/></RDService>";
    }

    /**
     * The next button lets the parked capture callback go on to the next finger and hides the
     * button again. With no capture running the gate is null, the exception is swallowed, and the
     * button is left as it is.
     */
    @Override public void onClick(View v) {
        try {
            captureGate.release();
            nextCaptureButton.setVisibility(View.INVISIBLE);
            _nextButtonVisibility = View.INVISIBLE;
        }
        catch (Exception e) { }
    }

    /**
     * Binds the views and wires the next button. It makes a fresh DatabaseHelper, KeyStoreManager
     * and text-to-speech engine, so onConfigurationChanged replaces these as well.
     */
    public final void initViews() {
        try {
            mainLayout = findViewById(R.id.llMain);
            statusView = findViewById(R.id.tvStatus);
            nextCaptureButton = findViewById(R.id.btnNextCapture);

            leftLittleImage = findViewById(R.id.imgLeftLittle);
            leftRingImage = findViewById(R.id.imgLeftRing);
            leftMiddleImage = findViewById(R.id.imgLeftMiddle);
            leftIndexImage = findViewById(R.id.imgLeftIndex);
            leftThumbImage = findViewById(R.id.imgLeftThumb);

            rightLittleImage = findViewById(R.id.imgRightLittle);
            rightRingImage = findViewById(R.id.imgRightRing);
            rightMiddleImage = findViewById(R.id.imgRightMiddle);
            rightIndexImage = findViewById(R.id.imgRightIndex);
            rightThumbImage = findViewById(R.id.imgRightThumb);

            nextCaptureButton.setOnClickListener(this);

            dbHelper = new DatabaseHelper(this);
            keyStoreManager = new KeyStoreManager(this);

            // Runs once per install, while the IsEncryptDB preference is unset: the flag is
            // stored, every table is cleared, and a device search is broadcast to fill them again.
            if (!appState.mmcPrefs.getBoolean("IsEncryptDB", false)) {
                appState.mmcPrefs.edit().putBoolean("IsEncryptDB", true).apply();
                dbHelper.clearAllTables();
                appState.sendFindDeviceBroadcast();
            }

            if (tts != null)
                tts.shutdown();
            // The language and a slower 0.8 speech rate are set only once the engine reports an
            // init status other than ERROR.
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status)  {
                    if (status != TextToSpeech.ERROR) {
                        try {
                            tts.setLanguage(Locale.ENGLISH);
                            tts.setSpeechRate(0.8f);
                        }
                        catch (Exception ignore) { }
                    }
                }
            });
        }
        catch (Exception ignore) { }
    }

    /**
     * Returns true and opens NotificationMsgActivity with a deactivated or blocked message when
     * the stored IMEI value, or the blocked IMEI value, equals the current device id. Empty or
     * null stored values never match. onCreate stops its setup when this returns true.
     */
    public boolean checkSystemBlocked() {

        try {
            if(appState.getDeviceImei() != null && !appState.getDeviceImei().equalsIgnoreCase("") &&
                    appState.getDeviceImei().equalsIgnoreCase(appState.getDeviceId())) {
                Intent objIntent = new Intent(RDServiceActivity.this, NotificationMsgActivity.class);
                objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                objIntent.putExtra("message", getResources().getString(R.string.system_deactivated));
                startActivity(objIntent);
                return true;
            }
            else if(appState.getDeviceImeiBlocked() != null && !appState.getDeviceImeiBlocked().equalsIgnoreCase("") &&
                    appState.getDeviceImeiBlocked().equalsIgnoreCase(appState.getDeviceId())) {
                Intent objIntent = new Intent(RDServiceActivity.this, NotificationMsgActivity.class);
                objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                objIntent.putExtra("message", getResources().getString(R.string.system_blocked));
                startActivity(objIntent);
                return true;
            }
        }
        catch (Exception e) {
            appState.writeErrorLog("RDServiceActivity Error while show system Dialog  :: " + e.toString());
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Entry point for each request, and it is called again after a device update or a passed root
     * check, so each pass starts from fresh database state. Any path that does not finish the
     * activity shows a dialog and waits for a callback.
     */
    public final void handleIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing or unreadable TYPE leaves requestType at 0, the setResult delivery.
                try {
                    if (intent.hasExtra("TYPE"))
                        requestType = intent.getIntExtra("TYPE", 0);
                }
                catch (Exception ignore) { requestType = 0; }

                String action = intent.getAction();
                // Loads the scanner and configs before any branch reads selectedDevice, appConfig
                // or deviceConfig.
                loadDeviceState();

                String caller = getCallingPackage();
                if (caller == null)
                    caller = getIntent().getStringExtra("calling_package");

                // When a calling package is known, the two browse actions finish at once with no
                // result.
                if (caller != null) {
                    if ((action.equals("VALLANOR.MFS100.BROWSE.CAPTURE") || action.equals("VALLANOR.MFS100.BROWSE.INFO"))) {
                        finish();
                        return;
                    }
                }

                // Standard capture maps to 3 and info to 1; browse capture maps to 2 and browse
                // info to 0. Any other action leaves -1 and reaches closeSession. A null action
                // makes the switch throw, so the catch below logs it and closes the session.
                int type = -1;
                switch (action) {
                    case "in.gov.uidai.rdservice.fp.CAPTURE":
                        type = 3;
                        break;
                    case "in.gov.uidai.rdservice.fp.INFO":
                        type = 1;
                        break;
                    case "VALLANOR.MFS100.BROWSE.CAPTURE":
                        type = 2;
                        break;
                    case "VALLANOR.MFS100.BROWSE.INFO":
                        type = 0;
                        break;
                }

                if (type == 0 || type == 1) {
                    int rootStatus = appState.getDeviceRootedStatus();
                    // Stored root status 0 means the handset passed, 1 means it was found rooted,
                    // and any other value means it has not been checked yet.
                    if (rootStatus != 0) {
                        if (rootStatus != 1) {
                            /// root status not known yet: verify the handset online
                            if (!NetworkUtil.isNetworkAvailable(this)) {
                                rootedStatus = -1001;
                                rootMsg = "Please check your internet connection.";
                                showResultDialog();
                                return;
                            }

                            // A local check that fails shows its own message and status, and no
                            // online check follows.
                            RootDetector detector = RootDetector.getInstance();
                            int status = detector.checkRoot(this);
                            if (status != 0) {
                                rootedStatus = status;
                                rootMsg = detector.messageFor(status);
                                showResultDialog();
                                return;
                            }

                            progressMessage = "Checking handset root status. Please wait...";
                            showProgressDialog();

                            CipherHelper ch = new CipherHelper();
                            // The online check reports back through one of the two callbacks. This
                            // pass returns right after starting it, leaving the progress dialog
                            // up.
                            new RootChecker(ch.decrypt("XbKKVJu4pDPMLqyAIKNTwT1Qk8UvMbi2S8U6TFfiWyiIVSajs/Xm3w==")).check(this, new RootChecker.Callback() {
                                @Override
                                public void onError(int code, String msg) {
                                    try {
                                        dismissProgress();
                                        rootedStatus = code;
                                        rootMsg = appState.getSafetyNetMessage(code);
                                        showResultDialog();
                                    }
                                    catch (Exception ignore) { }
                                }

                                @Override
                                public void onResult(boolean passed, boolean safe, String msg) {
                                    try {
                                        dismissProgress();
                                        if (passed && safe) {
                                            appState.setDeviceRootedStatus(0);

                                            if (!appState.isSecureServiceRunning()) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    startForegroundService(new Intent(RDServiceActivity.this, SecureService.class));
                                                }
                                                else {
                                                    startService(new Intent(RDServiceActivity.this, SecureService.class));
                                                }
                                            }

                                            handleIntent();
                                        }
                                        else {
                                            dbHelper.clearAllTables();
                                            keyStoreManager.deleteAllKeys();
                                            appState.clearPreferences();
                                            appState.setDeviceRootedStatus(1);

                                            rootedStatus = -1001;
                                            rootMsg = msg.length() == 0 ? "This is root handset. RDService will not be work on this handset." : msg;
                                            showResultDialog();
                                        }
                                    }
                                    catch (Exception ignore) { }
                                }
                            });
                            return;
                        }

                        /// handset already found rooted
                        rootedStatus = -1001;
                        rootMsg = "This is root handset. RDService will not be work on this handset.";
                        showResultDialog();
                        return;
                    }

                    // State 2 means a capture is in progress, so info requests report USED and
                    // include the signing key as mc.
                    if (ServiceState.state == 2) {
                        finishWithResult(deviceInfoXml(deviceConfig.signPublicKey), rdServiceXml(3));
                        return;
                    }

                    if (selectedDevice != null) {
                        // A scanner that does not report connected gets one verification round:
                        // verifyRetry becomes 1 and a device search is broadcast, and the update
                        // broadcast re-runs this method. If it is still disconnected on that pass,
                        // NOTREADY is returned and verifyRetry is reset to 0.
                        if (mfs100api.isDeviceConnected(fileDescriptor) != 0) {
                            if (DeviceManager.verifyRetry == 1) {
                                finishWithResult(deviceInfoXml(null), rdServiceXml(1));
                                DeviceManager.verifyRetry = 0;
                            }
                            else {
                                progressMessage = "Device is verifying on the server. Please wait...";
                                showProgressDialog();
                                appState.sendFindDeviceBroadcast();
                                DeviceManager.verifyRetry = 1;
                            }
                            return;
                        }

                        // Outside production the keystore is not consulted, and the stored signing
                        // key is reported as it is.
                        keyAlias = appState.hashValue(selectedDevice.serialNo, selectedDevice.model);
                        String skey;
                        if (!appState.isProduction()) {
                            skey = deviceConfig.signPublicKey;
                        }
                        else {
                            // In production, a missing keystore entry or a missing signing key
                            // reports NOTREADY (status 2) with no device identity.
                            if (!keyStoreManager.containsKey(keyAlias)) {
                                finishWithResult(deviceInfoXml(null), rdServiceXml(2));
                                return;
                            }
                            skey = deviceConfig.signPublicKey;
                            if (skey == null) {
                                finishWithResult(deviceInfoXml(null), rdServiceXml(2));
                                return;
                            }
                            try {
                                // A key that does not verify starts a device search and waits for
                                // the update broadcast. This path does not change verifyRetry.
                                if (!keyStoreManager.verifyCertificate(skey, keyAlias)) {
                                    progressMessage = "Device is verifying on the server. Please wait...";
                                    showProgressDialog();
                                    appState.sendFindDeviceBroadcast();
                                    return;
                                }
                            }
                            catch (Exception e) {
                                appState.writeErrorLog("Error while verify key :: " + e.toString());
                                finishWithResult(deviceInfoXml(null), rdServiceXml(2));
                                return;
                            }
                        }
                        // All checks passed: the result carries READY and the full DeviceInfo with
                        // the signing key.
                        finishWithResult(deviceInfoXml(skey), rdServiceXml(0));
                        return;
                    }

                    // With no scanner stored, NOTREADY is returned and a device search is
                    // broadcast for later requests.
                    finishWithResult(deviceInfoXml(null), rdServiceXml(1));
                    appState.sendFindDeviceBroadcast();
                    return;
                }

                if (type == 2 || type == 3) {
                    // Both capture actions read the XML options from the PID_OPTIONS extra.
                    String reqData = intent.getStringExtra("PID_OPTIONS");
                    handleCaptureRequest(reqData);
                    return;
                }
            }
            // Reached for a null intent or an action that matched no request kind.
            closeSession();
        }
        catch (Exception e) {
            appState.writeErrorLog("MainActivity.FindRequestError :: " + e.toString());
            closeSession();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    public final void acquireWakeLock() {

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock brightens and wakes the screen. The timeout releases it by itself if no end
            // path calls releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
        catch (Exception ignore) { }
    }

    public final void releaseWakeLock() {
        try {
            if (wakeLock != null)
                wakeLock.release();
        }
        catch (Exception ignore) { }
    }

    /**
     * Checks a capture request in a fixed order (root status, busy state, scanner, configs,
     * keystore, then each option) and starts a CaptureTask only when every check passes. Each
     * rejection ends the activity with PID XML whose error code names the failed check, and most
     * rejections also set the service state back to 1.
     */
    public void handleCaptureRequest(String reqData) {
        PidRequest request;
        try {
            // A missing PID_OPTIONS extra and XML that fails to parse both answer 100.
            if (reqData == null) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(100, 0, 0, 0, "0", "0"), null, null, null, null);
                finishWithPidData(pData);
                return;
            }

            Serializer serializer = new Persister();
            try {
                // Non-strict reading lets the options XML carry elements and attributes that
                // PidRequest does not declare.
                request = serializer.read(PidRequest.class, reqData, false);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(100, 0, 0, 0, "0", "0"), null, null, null, null);
                finishWithPidData(pData);
                return;
            }

            try {
                int rootStatus = appState.getDeviceRootedStatus();
                // Same three-way root gate as handleIntent, but failures are returned as PID XML
                // instead of dialogs: no network gives 820, and a rooted handset gives 790.
                if (rootStatus != 0) {
                    if (rootStatus != 1) {
                        /// root status not known yet: verify the handset online
                        if (!NetworkUtil.isNetworkAvailable(this)) {
                            String pData = buildPidData(buildResponse(820, 0, 0, 0, "0", "0"), null, null, null, null);
                            finishWithPidData(pData);
                            return;
                        }

                        int status = RootDetector.getInstance().checkRoot(this);
                        if (status != 0) {
                            dismissProgress();
                            String pData = buildPidData(buildErrorResponse(status, RootDetector.getInstance().messageFor(status)), null, null, null, null);
                            finishWithPidData(pData);
                            return;
                        }

                        progressMessage = "Checking handset root status. Please wait...";
                        showProgressDialog();

                        CipherHelper ch = new CipherHelper();
                        // After a passed check, handleIntent runs again and, with root status now
                        // 0, comes back here through the capture action.
                        new RootChecker(ch.decrypt("XbKKVJu4pDPMLqyAIKNTwT1Qk8UvMbi2S8U6TFfiWyiIVSajs/Xm3w==")).check(this, new RootChecker.Callback() {
                            @Override
                            public void onError(int code, String msg) {
                                try {
                                    dismissProgress();
                                    PidResp resp = buildErrorResponse(code, appState.getSafetyNetMessage(code));
                                    String pData = buildPidData(resp, null, null, null, null);
                                    finishWithPidData(pData);
                                }
                                catch (Exception ignore) { }
                            }

                            @Override
                            public void onResult(boolean passed, boolean safe, String msg) {
                                try {
                                    dismissProgress();
                                    if (passed && safe) {
                                        appState.setDeviceRootedStatus(0);

                                        if (!appState.isSecureServiceRunning()) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(new Intent(RDServiceActivity.this, SecureService.class));
                                            }
                                            else {
                                                startService(new Intent(RDServiceActivity.this, SecureService.class));
                                            }
                                        }

                                        handleIntent();
                                    }
                                    else {
                                        dbHelper.clearAllTables();
                                        keyStoreManager.deleteAllKeys();
                                        appState.clearPreferences();
                                        appState.setDeviceRootedStatus(1);
                                        rootMsg = msg.length() == 0 ? "This is root handset. RDService will not be work on this handset." : msg;

                                        String pData = buildPidData(buildResponse(790, 0, 0, 0, "0", "0"), null, null, null, null);
                                        finishWithPidData(pData);
                                    }
                                }
                                catch (Exception ignore) { }
                            }
                        });
                        return;
                    }

                    /// handset already found rooted
                    String pData = buildPidData(buildResponse(790, 0, 0, 0, "0", "0"), null, null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }
            catch (Exception ignore) { }

            // State 2 means another capture holds the scanner, so this request gets 710. Otherwise
            // the state is claimed before the remaining checks, which release it on failure.
            if (ServiceState.getState() == 2) {
                PidResp resp = buildResponse(710, 0, 0, 0, "0", "0");
                String pData = buildPidData(resp, null,null, null, null);
                finishWithPidData(pData);
                return;
            }
            else
                ServiceState.setState(2);

            // With no scanner stored, the answer is 720 and a device search is broadcast for next
            // time.
            if (selectedDevice == null) {
                ServiceState.setState(1);
                PidResp resp = buildResponse(720, 0, 0, 0, "0", "0");
                String pData = buildPidData(resp, null,null, null, null);
                finishWithPidData(pData);
                appState.sendFindDeviceBroadcast();
                return;
            }

            // Same single verification round as in handleIntent: the first disconnected pass
            // broadcasts a search and waits, and a second pass still disconnected answers 720.
            if (mfs100api.isDeviceConnected(fileDescriptor) != 0) {
                ServiceState.setState(1);
                if (DeviceManager.verifyRetry == 1) {
                    PidResp resp = buildResponse(720, 0, 0, 0, "0", "0");
                    String pData = buildPidData(resp, null,null, null, null);
                    finishWithPidData(pData);
                    DeviceManager.verifyRetry = 0;
                    return;
                }
                DeviceManager.verifyRetry = 1;
                appState.sendFindDeviceBroadcast();
                progressMessage = "Device is verifying on the server. Please wait...";
                showProgressDialog();
                return;
            }

            // Any missing config also gets one verification round, then answers 740.
            if (selectedDevice == null || appConfig == null || uidConfig == null || deviceConfig == null) {
                ServiceState.setState(1);
                if (DeviceManager.verifyRetry == 1) {
                    PidResp resp = buildResponse(740, 0, 0, 0, "0", "0");
                    String pData = buildPidData(resp, null,null, null, null);
                    finishWithPidData(pData);
                    DeviceManager.verifyRetry = 0;
                }
                else {
                    appState.writeErrorLog("ScannerInfo or sysConfig or uc or deviceConfig null");
                    DeviceManager.verifyRetry = 1;
                    appState.sendFindDeviceBroadcast();
                    progressMessage = "Device is verifying on the server. Please wait...";
                    showProgressDialog();
                }
                return;
            }

            // Scanners at level "L-1" are refused with a toast and 720.
            if(selectedDevice.level.equals("L-1")) {
                ToastUtil.makeText(getApplicationContext(), "Your device is public device. Please open RDService app for registered.", Toast.LENGTH_SHORT).show();
                ServiceState.setState(1);
                PidResp resp = buildResponse(720, 0, 0, 0, "0", "0");
                String pData = buildPidData(resp, null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // Both the device status and the aadhaarStatus field must be "1"; otherwise the answer
            // is 720.
            if (!deviceConfig.status.equals("1") || !deviceConfig.aadhaarStatus.equals("1")) {
                ServiceState.setState(1);
                PidResp resp = buildResponse(720, 0, 0, 0, "0", "0");
                String pData = buildPidData(resp, null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            VersionComparator vc = new VersionComparator();

            // compare returning -1 means "1.0.4" is older than the server version. A capture is
            // blocked with 780 only when rdAppForceUpd is also "1", and null fields skip the
            // check.
            try {
                // check current app version less than server version
                if (appConfig.rdAppVer != null && appConfig.rdAppForceUpd != null && vc.compare("1.0.4", appConfig.rdAppVer) == -1 && appConfig.rdAppForceUpd.equals("1")) {
                    ServiceState.setState(1);
                    PidResp resp = buildResponse(780, 0, 0, 0, "0", "0");
                    String pData = buildPidData(resp, null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }
            catch (Exception ignore) { }

            keyAlias = appState.hashValue(selectedDevice.serialNo, selectedDevice.model);

            // In production the device key must exist in the keystore and verify against the
            // stored signing key. A missing entry or a failed verification gets one verification
            // round and then 740, a null signing key answers 720, and a verification exception
            // answers 740.
            if (appState.isProduction()) {
                if (!keyStoreManager.containsKey(keyAlias)) {
                    ServiceState.setState(1);
                    if (DeviceManager.verifyRetry == 1) {
                        PidResp resp = buildResponse(740, 0, 0, 0, "0", "0");
                        String pData = buildPidData(resp, null,null, null, null);
                        finishWithPidData(pData);
                        DeviceManager.verifyRetry = 0;
                    }
                    else {
                        appState.writeErrorLog("key not found");
                        DeviceManager.verifyRetry = 1;
                        appState.sendFindDeviceBroadcast();
                        progressMessage = "Device is verifying on the server. Please wait...";
                        showProgressDialog();
                    }
                    return;
                }

                try {
                    String skey = deviceConfig.signPublicKey;
                    if (skey == null) {
                        ServiceState.setState(1);
                        PidResp resp = buildResponse(720, 0, 0, 0, "0", "0");
                        String pData = buildPidData(resp, null,null, null, null);
                        finishWithPidData(pData);
                        return;
                    }
                    if (!keyStoreManager.verifyCertificate(skey, keyAlias)) {
                        ServiceState.setState(1);
                        if (DeviceManager.verifyRetry == 1) {
                            PidResp resp = buildResponse(740, 0, 0, 0, "0", "0");
                            String pData = buildPidData(resp, null,null, null, null);
                            finishWithPidData(pData);
                            DeviceManager.verifyRetry = 0;
                        }
                        else {
                            appState.writeErrorLog("key is not valid");
                            DeviceManager.verifyRetry = 1;
                            appState.sendFindDeviceBroadcast();
                            progressMessage = "Device is verifying on the server. Please wait...";
                            showProgressDialog();
                        }
                        return;
                    }
                }
                catch (Exception e) {
                    appState.writeErrorLog("Error while verify key :: " + e.toString());
                    ServiceState.setState(1);
                    PidResp resp = buildResponse(740, 0, 0, 0, "0", "0");
                    String pData = buildPidData(resp, null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }

            // A missing or empty ver attribute on the request answers 100.
            String pidVersion = request.ver;
            if (pidVersion == null) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(100, 0, 0, 0, "0", "0"), null, null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (pidVersion.length() <= 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(100, 0, 0, 0, "0", "0"), null, null, null, null);
                finishWithPidData(pData);
                return;
            }

            // Takes the value of the first custom option whose name matches, ignoring case. It
            // stays empty when none matches.
            String crmCode = "";
            try {
                if (request.CustOpts != null && request.CustOpts.params != null && request.CustOpts.params.size() > 0) {
                    for(Param param : request.CustOpts.params) {
                        if (param.name.equalsIgnoreCase("mantrakey")) {
                            crmCode = param.value;
                            break;
                        }
                    }

                }
            } catch (Exception ignore) { }

            // When deviceConfig.ck is set, that option must equal it, ignoring case, or the
            // request answers -1322. An empty ck skips the check.
            try {
                String expected = deviceConfig.ck != null ? deviceConfig.ck : "";
                if (expected.length() > 0 && !expected.equalsIgnoreCase(crmCode)) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(-1322, 0, 0, 0, "0", "0"), null, null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            } catch (Exception ignore) { }

            PidOpts opts = request.Opts;
            int fingerCount = 0, captureTimeout = 0, pidFormat = 0, fingerType = 0, iCount = 0, irisType = 0, pCount = 0, pType = 0;

            // A missing fCount counts as 0. A value that is not a number, or is outside 0 to 10,
            // answers 120.
            try {
                if (opts.fCount == null)
                    opts.fCount = "0";
                fingerCount = Integer.parseInt(opts.fCount);
            } catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (fingerCount < 0 || fingerCount > 10) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            try {
                if (opts.fType == null)
                    opts.fType = "0";
                fingerType = Integer.parseInt(opts.fType);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(110, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // fType must be 0, 1 or 2, or the answer is 110. Types 1 and 2 allow at most two
            // fingers; for example, fType 1 with fCount 3 answers 120.
            if (fingerType == 0 || fingerType == 1 || fingerType == 2) {
                if ((fingerType == 1 || fingerType == 2) && fingerCount > 2) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }
            else {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(110, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // Iris capture is not supported: a non-numeric or nonzero iCount or iType answers 760.
            try {
                if (opts.iCount == null)
                    opts.iCount = "0";
                iCount = Integer.parseInt(opts.iCount);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(760, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (iCount != 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(760, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            try {
                if (opts.iType == null)
                    opts.iType = "0";
                irisType = Integer.parseInt(opts.iType);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(760, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (irisType != 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(760, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // Face capture is not supported: a non-numeric pCount answers 230 and a nonzero one
            // 180. pType answers 220 in both cases.
            try {
                if (opts.pCount == null)
                    opts.pCount = "0";

                pCount = Integer.parseInt(opts.pCount);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(230, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (pCount != 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(180, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            try {
                if (opts.pType == null)
                    opts.pType = "0";

                pType = Integer.parseInt(opts.pType);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(220, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (pType != 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(220, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // format has no default, so a missing value fails to parse and answers 190, as does
            // any value other than 0 or 1.
            try {
                pidFormat = Integer.parseInt(opts.format);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(190, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            if (pidFormat != 0 && pidFormat != 1) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(190, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // Only pidVer "2.0" is accepted. A missing or different value answers 150.
            String pidVer = "0";
            if (opts.pidVer != null)
                pidVer = opts.pidVer;

            if (!pidVer.equals("2.0")) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(150, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            String otp = opts.otp;
            // pCount is known to be 0 here, because a nonzero value was rejected above. A request
            // with fCount 0 therefore always answers 120.
            if (fingerCount == 0) {
                if (pCount == 0) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                } else if (otp == null) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                } else if (otp.length() <= 0) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(120, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }

            String wadh = opts.wadh;
            // A missing posh counts as a single UNKNOWN position.
            String posh = opts.posh != null ? opts.posh : "UNKNOWN";

            List<String> fingerPos;
            if (posh.contains(","))
                fingerPos = Arrays.asList(posh.split(","));
            else {
                ArrayList<String> singlePos = new ArrayList<>();
                singlePos.add(posh);
                fingerPos = singlePos;
            }
            // Takes the first fingerCount positions and fills any shortfall with UNKNOWN. For
            // example, posh "LEFT_INDEX,RIGHT_INDEX" with fCount 3 gives [LEFT_INDEX, RIGHT_INDEX,
            // UNKNOWN]. Entries are not trimmed, so "LEFT_INDEX, RIGHT_INDEX" yields "
            // RIGHT_INDEX", which fails the name check below.
            List<String> fingerPositions = new ArrayList<>();
            for(int i=0;i<fingerCount; i++) {
                try {
                    fingerPositions.add(fingerPos.get(i));
                }
                catch (Exception e) {
                    fingerPositions.add("UNKNOWN");
                }
            }

            // Any name outside the ten finger positions and UNKNOWN answers 170.
            for(int i = 0; i < fingerPositions.size(); i++) {
                if (!isValidFingerName(fingerPositions.get(i))) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(170, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }

            // The requested environment, P when missing, must match appState's environment,
            // ignoring case, or the answer is 270.
            String env = opts.env != null ? opts.env : "P";
            try {
                if (!env.equalsIgnoreCase(appState.getEnvironment())) {
                    ServiceState.setState(1);
                    String pData = buildPidData(buildResponse(270, 0, 0, 0, "0", "0"), null,null, null, null);
                    finishWithPidData(pData);
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A missing timeout counts as 10000. A value that is not a number, or is negative,
            // answers 160.
            try {
                if (opts.timeout == null)
                    opts.timeout = "10000";
                captureTimeout = Integer.parseInt(opts.timeout);
            }
            catch (Exception e) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(160, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // After this check the timeout is raised to a minimum of 10000: for example, 5000
            // becomes 10000 and 15000 stays 15000.
            if (captureTimeout < 0) {
                ServiceState.setState(1);
                String pData = buildPidData(buildResponse(160, 0, 0, 0, "0", "0"), null,null, null, null);
                finishWithPidData(pData);
                return;
            }

            // enforce a minimum capture timeout of 10 seconds
            captureTimeout = captureTimeout < 10000 ? 10000 : (captureTimeout);

            Demo demo = request.demo;

            // The key alias is recomputed for the library. It is the same hash as the one checked
            // above.
            keyAlias = appState.hashValue(selectedDevice.serialNo, selectedDevice.model);
            acquireWakeLock();

            // The gate is created and the screen prepared before the thread starts, because the
            // first feedback callback may park on the gate at once.
            captureGate = new CaptureGate();
            mainLayout.setVisibility(View.VISIBLE);
            _mainVisibility = View.VISIBLE;
            captureStopped = false;
            CaptureTask captureTask = new CaptureTask(fingerCount, fingerType, pidFormat, pidVer, captureTimeout, otp, wadh, fingerPositions, env, demo, null);

            // The capture runs off the UI thread, because RDCapture blocks until the last finger,
            // a timeout or StopCapture.
            Thread captureOperation = new Thread(captureTask);
            captureOperation.setPriority(Thread.MAX_PRIORITY);
            captureOperation.start();
        }
        catch (Exception e) {
            // Any unexpected failure frees the service state and answers 999.
            captureStopped = false;
            appState.writeErrorLog("Error while find capture request :: " + e.toString());
            ServiceState.setState(1);
            PidResp resp = buildResponse(999, 0, 0, 0, "0", "0");
            String pData = buildPidData(resp, null,null, null, null);
            finishWithPidData(pData);
        }
    }

    /**
     * Reads the initialized scanner and, if there is one, its handle, file descriptor and configs.
     * The UID config and a new KeyStoreManager are loaded either way. Failures are swallowed and
     * the method always returns true, so callers must check the fields for null.
     */
    public final boolean loadDeviceState() {
        try {
            if (dbHelper == null)
                dbHelper = new DatabaseHelper(this);
            selectedDevice = dbHelper.getInitializedScanner();
            if (selectedDevice != null) {
                deviceHandle = selectedDevice.deviceVariable;
                fileDescriptor = selectedDevice.fileDescriptor;
                appConfig = dbHelper.getSystemConfig(selectedDevice.id);
                if (appConfig == null)
                    appConfig = dbHelper.getSystemConfig(1);
                // The device config is chosen by scanner id and by whether appState reports the
                // stage environment.
                deviceConfig = dbHelper.getDeviceConfig(selectedDevice.id, appState.isStage());
            }
            uidConfig = dbHelper.getUidConfig();
            keyStoreManager = new KeyStoreManager(this);
            try {
                if (selectedDevice != null) {
                    // The stored app version is rewritten to "1.0.4", so the forced-update
                    // comparison in handleCaptureRequest compares against the running version.
                    if (!appConfig.rdAppVer.equals("1.0.4")) {
                        appConfig.rdAppVer = "1.0.4";
                        dbHelper.saveSystemConfig(selectedDevice.id, appConfig);
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        catch (Exception ignore) { }
        return true;
    }

    /**
     * Accepts, ignoring case, UNKNOWN and the ten LEFT_/RIGHT_ positions from LITTLE to THUMB.
     * Null and any other text are rejected.
     */
    public final boolean isValidFingerName(String position) {
        boolean valid = false;
        try {
            if (position != null) {
                if (position.equalsIgnoreCase("UNKNOWN") || position.equalsIgnoreCase("LEFT_INDEX") ||
                        position.equalsIgnoreCase("LEFT_LITTLE") || position.equalsIgnoreCase("LEFT_MIDDLE") ||
                        position.equalsIgnoreCase("LEFT_RING") || position.equalsIgnoreCase("LEFT_THUMB") ||
                        position.equalsIgnoreCase("RIGHT_INDEX") || position.equalsIgnoreCase("RIGHT_LITTLE") ||
                        position.equalsIgnoreCase("RIGHT_MIDDLE") || position.equalsIgnoreCase("RIGHT_RING") ||
                        position.equalsIgnoreCase("RIGHT_THUMB")) {
                    valid = true;
                }
            }
        }
        catch (Exception ignore){ }
        return valid;
    }

    /**
     * Does nothing when appState's sound status contains "OFF". Otherwise the player is created on
     * the UI thread, so this method can be called from the capture thread.
     */
    public final void playSound(int resid) {
        if (appState.getSoundStatus().contains("OFF"))
            return;

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaPlayer mp = MediaPlayer.create(RDServiceActivity.this, resid);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setLooping(false);
                        // Each sound gets its own player, which releases itself when playback
                        // ends.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            });
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public ProgressDialog progressDialog = null;
    /**
     * These flags record which dialog is on screen, so onConfigurationChanged can rebuild it after
     * re-inflation.
     */
    public boolean resultDialogShown = false, expireDialogShown = false, progressDialogShown = false;

    /**
     * Shows progressMessage in a dialog and consumes every key. Back dismisses the dialog and
     * closes the session, which cancels a pending verification or root check from the user's side.
     */
    public final void showProgressDialog() {
        try {
            progressDialogShown = true;
            progressDialog = new ProgressDialog(RDServiceActivity.this);
            progressDialog.show();
            progressDialog.messageText.setText(progressMessage);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            progressDialogShown = false;
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            closeSession();
                        }
                        catch (Exception ignore) { }
                    }
                    return true;
                }
            });
        }
        catch (Exception ignore) { }
    }

    /**
     * Safe to call when no dialog is showing. The flag is cleared only when a dialog existed.
     */
    public final void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialogShown = false;
                progressDialog = null;
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * Shows rootMsg with the fail image when rootedStatus is nonzero. OK or back dismisses it and
     * returns NOTREADY info through finishWithResult.
     */
    public final void showResultDialog() {
        try {
            if (rootedStatus == 0)
                return;
            
            resultDialogShown = true;
            rootResultDialog = new RootDialog(RDServiceActivity.this);
            rootResultDialog.show();
            rootResultDialog.descText.setText(rootMsg);

            if (rootedStatus == 0)
                rootResultDialog.statusImage.setImageResource(R.drawable.success);
            else
                rootResultDialog.statusImage.setImageResource(R.drawable.fail);

            rootResultDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (rootResultDialog != null)
                            rootResultDialog.dismiss();
                        resultDialogShown = false;
                        rootResultDialog = null;
                        finishWithResult(deviceInfoXml(null), rdServiceXml(1));
                    }
                    catch (Exception ignore) { }
                }
            });
            // Returning true consumes every key, so only back has an effect.
            rootResultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            resultDialogShown = false;
                            if (rootResultDialog != null)
                                rootResultDialog.dismiss();
                            finishWithResult(deviceInfoXml(null), rdServiceXml(1));
                        }
                        catch (Exception ignore) { }
                    }
                    return true;
                }
            });
        }
        catch (Exception ignore) { }
    }

    /**
     * Full setup runs here only when _ready is already set; otherwise it is left to
     * onPermissionsGranted. When it runs, the blocked-system check comes before the receiver is
     * registered and before the intent is handled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            if (_ready) {
                // getDir creates the private "crd" directory if it does not exist; the returned
                // path is not kept.
                getDir("crd", MODE_PRIVATE).getAbsolutePath();

                appState = new DeviceManager(getApplicationContext());

                initViews();
                nextCaptureButton.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.GONE);

                if(checkSystemBlocked()) {
                    return;
                }

                // An empty stored FCM token starts a fetch through appState.
                if (appState.getFcmToken().equals(""))
                    appState.fetchFcmToken();

                hideFingerImages();

                registerReceiver(deviceReceiver, new IntentFilter("com.vallanor.rdservice.device.UPDATE"));
                handleIntent();
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * Hides all ten finger images, so the prompt runnable can then show just one.
     */
    public final void hideFingerImages() {
        try {
            leftLittleImage.setVisibility(View.GONE);
            rightLittleImage.setVisibility(View.GONE);

            leftRingImage.setVisibility(View.GONE);
            rightRingImage.setVisibility(View.GONE);

            leftMiddleImage.setVisibility(View.GONE);
            rightMiddleImage.setVisibility(View.GONE);

            leftIndexImage.setVisibility(View.GONE);
            rightIndexImage.setVisibility(View.GONE);

            leftThumbImage.setVisibility(View.GONE);
            rightThumbImage.setVisibility(View.GONE);
        }
        catch (Exception ignore) { }
    }

    /**
     * Keeps the dialog text and the root outcome, so a recreated activity can show the same dialog
     * message.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("DIALOG_MSG", progressMessage);
            outState.putInt("ROOT_STATUS", rootedStatus);
            outState.putString("ROOT_MSG", rootMsg);
            super.onSaveInstanceState(outState);
        }
        catch (Exception ignore) { }
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                progressMessage = savedInstanceState.getString("DIALOG_MSG");
                rootedStatus = savedInstanceState.getInt("ROOT_STATUS");
                rootMsg = savedInstanceState.getString("ROOT_MSG");
            }
            catch (Exception ignore) { }
        }
    }

    /**
     * Performs the setup that onCreate skips, then marks the activity ready. _ready is set even if
     * a step threw, so the lifecycle handlers run from then on.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            getDir("crd", MODE_PRIVATE).getAbsolutePath();
            appState = new DeviceManager(getApplicationContext());

            initViews();
            nextCaptureButton.setVisibility(View.INVISIBLE);
            mainLayout.setVisibility(View.GONE);

            hideFingerImages();
            registerReceiver(deviceReceiver, new IntentFilter("com.vallanor.rdservice.device.UPDATE"));

            handleIntent();
        }
        catch (Exception ignore) { }
        _ready = true;
    }

}

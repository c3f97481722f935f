/*
 * Turns a push data message into local device-management work. dispatchPayload reads the message
 * type and action code, then calls handleAction, opens NotificationMsgActivity with the payload,
 * or does both. handleAction puts a new DeviceManager into the shared deviceStore field and opens
 * a DatabaseHelper. It then branches on action and sub-action codes to wipe stored data, delete
 * the initialized scanner's config row or keystore entry, clear the "ManagementClient"
 * preferences, send a find-device broadcast or relaunch the app. The IMEI and list helpers read
 * deviceStore, so they depend on handleAction having set it first.
 */
package app.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.vallanor.rdservice.NotificationMsgActivity;
import com.vallanor.rdservice.R;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Objects;

import app.database.DatabaseHelper;
import app.device.CipherHelper;
import app.device.DeviceManager;
import model.DeviceRecord;
import app.util.FcmUtils;

/**
 * Its only state is deviceStore, which every handleAction call replaces, so helpers called
 * afterwards see the DeviceManager built for the latest call.
 */
public class FcmMessageHandler {
    /**
     * Stays null until handleAction runs or a caller assigns it. The two IMEI helpers and the two
     * list helpers all dereference it, and their catch-all blocks turn a null here into a silent
     * no-op.
     */
    public DeviceManager deviceStore;

    /**
     * Clears the stored blocked IMEI only when it names this device. For example, a stored
     * "ABC123" with getDeviceId() returning "abc123" matches, ignoring case, and is replaced by an
     * empty string. A null, empty or different value leaves the preference as it is. Any
     * exception, including one from a null deviceStore, is swallowed.
     */
    public void clearBlockedImei() {
        try {
            if (deviceStore.getDeviceImeiBlocked() != null && !deviceStore.getDeviceImeiBlocked().equalsIgnoreCase("") && deviceStore.getDeviceImeiBlocked().equalsIgnoreCase(deviceStore.getDeviceId())) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a failed write is never reported here.
                deviceStore.mmcPrefs.edit().putString("DeviceImeiblocked", "").apply();
            }
        }catch (Exception e){

        }

    }
    /**
     * Follows the same rule as clearBlockedImei, but for the "DeviceImei" key: the value is
     * emptied only when it is non-empty and equals the device id, ignoring case.
     */
    public void clearDeviceImei() {
        try {
            if (deviceStore.getDeviceImei() != null && !deviceStore.getDeviceImei().equalsIgnoreCase("") && deviceStore.getDeviceImei().equalsIgnoreCase(deviceStore.getDeviceId())) {
                deviceStore.mmcPrefs.edit().putString("DeviceImei", "").apply();
            }
        }catch (Exception e){

        }

    }
    /**
     * Runs the command carried by the payload. The branch comes from codeOf applied to the parsed
     * action, then to the parsed sub-action; an action or sub-action code without a case does
     * nothing. Most sub-actions have their own try, so a failure there is logged and the call
     * returns normally. Exceptions raised outside those inner blocks, such as in the shared clear
     * or key-rotation steps, reach the caller unless they are IllegalArgumentException.
     */
    public void handleAction(FcmPayload p, Context ctx) {
        try {
            // A null payload throws NullPointerException here. The IllegalArgumentException
            // handler at the end does not catch it, so it propagates to the caller.
            Objects.requireNonNull(p);
            // The parsed message type is discarded. If parsing it, or the action or sub-action
            // below, raises an IllegalArgumentException, the call ends before any data is touched.
            FcmUtils.parseMtp(p.mtp);
            int action = FcmUtils.parseAction(p.act);
            int sub    = FcmUtils.parseSubAction(p.sub);

            // Rebuilt on every call so that the helpers and error logs below use a manager bound
            // to this call's context.
            deviceStore   = new DeviceManager(ctx);
            DatabaseHelper db = new DatabaseHelper(ctx);

            switch (FcmUtils.codeOf(action)) {
                case 0: // activate
                    switch (FcmUtils.codeOf(sub)) {
                        case 0:
                            try {
                                // The two list helpers run before the wipe and catch their own
                                // errors, so clearAllData and the broadcast still run if either
                                // fails.
                                handleDeactivateList(p);

                                handleBlockList(p);


                                db.clearAllData();

                                // Wherever a branch pairs the two calls, the broadcast comes after
                                // the wipe, so receivers see storage that is already emptied.
                                deviceStore.sendFindDeviceBroadcast();

                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Activate device :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                // Both IMEI preferences are cleared before the database wipe. Each
                                // helper swallows its own errors, so a preference failure never
                                // blocks the wipe or the message activity.
                                clearDeviceImei();
                                clearBlockedImei();
                                db.clearAllData();
                                Intent intent = new Intent(ctx, NotificationMsgActivity.class);
                                // NEW_TASK is required because ctx may be a non-Activity context.
                                // MULTIPLE_TASK lets each message open in its own task instead of
                                // reusing an existing one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                intent.putExtra("message", ctx.getResources().getString(R.string.system_activated));
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Activate System :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launcher activity. The NullPointerException on the next line
                                // then lands in the catch below, and the restart is skipped.
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                // CLEAR_TOP with NEW_TASK brings the launcher activity forward and
                                // finishes anything above it. The "RESTART" extra marks the intent
                                // for the activity that receives it.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                // Sub-action 5 only wipes and broadcasts. Unlike the other
                                // activate branches, it leaves the IMEI preferences alone and does
                                // not relaunch.
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 2: // block
                    switch (FcmUtils.codeOf(sub)) {
                        case 0:
                            try {
                                // always throws; the failure is logged below
                                throw null;
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while BLOCK device :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Block ReInit :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {

                                // The scanner's config row is deleted first because clearAllData
                                // and resetScannerInfo come after it and may drop the record that
                                // holds id.
                                DeviceRecord mScannerData = db.getInitializedScanner();
                                if (mScannerData != null) {

                                    db.deleteDeviceConfig(mScannerData.id);
                                }
                                // clearAllData runs before resetScannerInfo here and in every
                                // branch that calls both.
                                db.clearAllData();
                                db.resetScannerInfo();


                                // Only the "ManagementClient" file is cleared; values in
                                // "MMCStoreValue" are kept.
                                SharedPreferences preferences   = ctx.getSharedPreferences("ManagementClient", Context.MODE_PRIVATE);
                                SharedPreferences mmcPrefs      = ctx.getSharedPreferences("MMCStoreValue", Context.MODE_PRIVATE);
                                preferences.edit().clear().apply();
                                deviceStore.sendFindDeviceBroadcast();
                                // The relaunch comes last, so the wipe, reset, preference clear
                                // and broadcast are all issued before the app restarts.
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Block Restart :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                // This is the same cleanup as sub-action 3 without the preference
                                // clear, broadcast and relaunch. The config row is still deleted
                                // before clearAllData and resetScannerInfo.
                                DeviceRecord mScannerData = db.getInitializedScanner();
                                if (mScannerData != null) {

                                    db.deleteDeviceConfig(mScannerData.id);
                                }
                                db.clearAllData();
                                db.resetScannerInfo();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while BLOCK System :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 1: // deactivate
                    switch (FcmUtils.codeOf(sub)) {
                        case 0:
                            try {
                                // Sub-actions 0 and 5 do the same wipe and broadcast; only their
                                // log messages differ.
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while DEACTIVE device :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while DEActivate ReInit :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);

                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while DEActivate Restart :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                // Sub-action 1 only wipes the data, with no broadcast or relaunch.
                                db.clearAllData();


                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while DEACTIVE system :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 3: { // clear
                    // These cleanup steps run for every clear message, before the sub-action is
                    // read and outside any inner try. An exception other than
                    // IllegalArgumentException here leaves handleAction and skips the sub-action
                    // below.
                    DeviceRecord mScannerData = db.getInitializedScanner();
                    if (mScannerData != null) {

                        db.deleteDeviceConfig(mScannerData.id);
                    }
                    db.clearAllData();
                    db.resetScannerInfo();

                    SharedPreferences preferences   = ctx.getSharedPreferences("ManagementClient", Context.MODE_PRIVATE);
                    SharedPreferences mmcPrefs      = ctx.getSharedPreferences("MMCStoreValue", Context.MODE_PRIVATE);
                    preferences.edit().clear().apply();
                    deviceStore.sendFindDeviceBroadcast();

                    switch (FcmUtils.codeOf(sub)) {
                        case 5:
                            try {

                                // After the shared cleanup, sub-action 5 repeats the wipe and
                                // broadcast and sub-action 3 relaunches; any other sub-action
                                // stops after the shared steps.
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Clear ReInit :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while Clear Restart :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                }
                case 6: // reset
                    switch (FcmUtils.codeOf(sub)) {
                        case 0:
                            try {
                                // Sub-action 0 only resets the scanner info and broadcasts,
                                // leaving the other stored data in place.
                                db.resetScannerInfo();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                // Unlike the clear and block branches, this full reset wipes data
                                // without first deleting the initialized scanner's config row.
                                db.clearAllData();
                                db.resetScannerInfo();

                                SharedPreferences preferences   = ctx.getSharedPreferences("ManagementClient", Context.MODE_PRIVATE);
                                SharedPreferences mmcPrefs      = ctx.getSharedPreferences("MMCStoreValue", Context.MODE_PRIVATE);
                                preferences.edit().clear().apply();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                // Sub-actions 2, 3 and 6 all relaunch the app the same way; only 3
                                // writes a failure to the error log.
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while RST Restart :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                db.clearAllData();
                                deviceStore.sendFindDeviceBroadcast();
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while RST Reinit :: " + e.toString());
                                e.printStackTrace();
                            }
                            break;
                        case 6:
                            try {
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 4: { // key rotation
                    // The key cleanup runs only when an initialized scanner exists; with none,
                    // only the sub-action switch below runs.
                    DeviceRecord mScannerData = db.getInitializedScanner();
                    if (mScannerData != null) {
                        // The row is deleted before the keystore entry, but mScannerData keeps the
                        // fields it already read, so the alias can still be built from them.
                        db.deleteDeviceConfig(mScannerData.id);
                        // Separate DeviceManager instances are used for logging and for hashing
                        // and broadcasting, all built from the same context as deviceStore.
                        DeviceManager logStore = new DeviceManager(ctx);
                        CipherHelper cipherHelper = new CipherHelper();
                        DeviceManager keyOwner = new DeviceManager(ctx);
                        // The keystore alias is derived from the same serialNo and model pair, so
                        // the deleted entry is the one tied to this scanner.
                        String alias = keyOwner.hashValue(mScannerData.serialNo, mScannerData.model);
                        try {
                            // The keystore type name comes from CipherHelper.decrypt on a stored
                            // string, not from a literal.
                            KeyStore keyStore = KeyStore.getInstance(cipherHelper.decrypt("8QuJ0ifbLAiwH3hY/xbwjQ=="));
                            // A KeyStore must be loaded before any entry operation; load(null)
                            // initializes it without an input stream or password.
                            keyStore.load(null);
                            keyStore.deleteEntry(alias);
                        } catch (Exception e) {
                            logStore.writeErrorLog("Error while delete key store :: " +e.toString());
                        }
                        db.resetScannerInfo();
                        keyOwner.sendFindDeviceBroadcast();
                    }

                    switch (FcmUtils.codeOf(sub)) {

                        case 5:{
                       try {
                         // Sub-action 5 wipes again after the key cleanup and broadcasts through
                         // deviceStore rather than keyOwner.
                         db.clearAllData();
                         deviceStore.sendFindDeviceBroadcast();
                       } catch (Exception e) {
                         deviceStore.writeErrorLog("Error while KEY ROTATION  ReInit :: " + e.toString());
                         e.printStackTrace();
                       }
                        } break;
                        case 3: {
                            try {
                                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("RESTART", true);
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                deviceStore.writeErrorLog("Error while KEY ROTATION ReStart :: " + e.toString());
                                e.printStackTrace();
                            }
                        }
                        break;

                    }
                    break;
                }
            }
        } catch (IllegalArgumentException ex) {

        }
    }

    /**
     * Reads the block list through deviceStore and takes the first entry only when the list is
     * non-null and non-empty, so an empty list never reaches get(0). Any exception, including one
     * from a null deviceStore, is swallowed.
     */
    public void handleBlockList(FcmPayload p) {
        try {

            ArrayList<String> mBlockedList = deviceStore.getBlockList();
            if (mBlockedList != null && mBlockedList.size() > 0) {
                if (mBlockedList != null&&mBlockedList.size()>0) {
                    String firstEntry = mBlockedList.get(0);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors handleBlockList for the deactivate list.
     */
    public void handleDeactivateList(FcmPayload p) {
        try {

            // Uses the same guard as handleBlockList, so a null or empty deactivate list never
            // reaches get(0).
            ArrayList<String> mDeActivateList = deviceStore.getDeactiveList();
            if (mDeActivateList != null && mDeActivateList.size() > 0) {
                if (mDeActivateList != null&&mDeActivateList.size()>0) {
                    String firstEntry = mDeActivateList.get(0);
                }
            }
        } catch (Exception e) {

        }
    }
    /**
     * Returns true for null, for "null" in any letter case, and for empty or whitespace-only text.
     * For example, "NULL" lowercases to "null" and counts as blank, but " null " with spaces does
     * not, because the "null" test runs before trimming.
     */
    public static boolean isBlank(String v) {
        return v == null || v.toLowerCase().equals("null") || v.trim().equals("");
    }

    /**
     * On Android 8.0 and later a notification must belong to a channel, so the channel is
     * registered first, with default importance, no badge and no sound. The two RemoteViews are
     * then built. Any failure in either step is swallowed, so callers never see an exception from
     * here.
     */
    public void showNotification(FcmPayload p, Context ctx, long whenMs, int color) {
        // Ensure channel
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId   = ctx.getString(R.string.mantra_channel);
                String channelName = ctx.getString(R.string.notification_title);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }

            BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_notification);
            // Both views are inflated from the same layout and given the same launcher icon and
            // null text, so the small and big forms come out identical.
            RemoteViews small = new RemoteViews(ctx.getPackageName(), R.layout.custome_notification);
            RemoteViews big   = new RemoteViews(ctx.getPackageName(), R.layout.custome_notification);

            small.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
            big.setImageViewResource(R.id.image,   R.mipmap.ic_launcher);
            small.setTextViewText(R.id.text, null);
            big.setTextViewText(R.id.text, null);
        } catch (Exception ignored) { }
    }


    /**
     * The route is chosen by codeOf applied to the parsed message type. Type 0 runs handleAction
     * when the action is 1 to 5. Type 1 does the same and then opens NotificationMsgActivity with
     * the payload. Type 2 always runs handleAction, and any other type is ignored. The action
     * check here uses the raw parsed value, while handleAction switches on codeOf of it.
     */
    public void dispatchPayload(FcmPayload p, Context ctx) {
        try {
            Objects.requireNonNull(p);
            int mtp   = FcmUtils.parseMtp(p.mtp);
            int act   = FcmUtils.parseAction(p.act);
            FcmUtils.parseSubAction(p.sub);

            switch (FcmUtils.codeOf(mtp)) {
                case 0: {
                    // For example, act 4 makes needActions true and handleAction runs; act 0 or 6
                    // skips it.
                    boolean needActions = (act == 2
                            || act == 1
                            || act == 3
                            || act == 4
                            || act == 5);
                    if (needActions) { handleAction(p, ctx); }

                    // color is 1 when an action was run and 0 otherwise, and is passed on to
                    // showNotification.
                    int color = needActions ? 1 : 0;
                    if (isBlank(null)) return;

                    try {
                        showNotification(p, ctx, System.currentTimeMillis(), color);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 1: {
                    Intent mIntent = new Intent(ctx, NotificationMsgActivity.class);
                    // Uses the same 1-to-5 check as type 0. The activity is started whether or not
                    // the action ran.
                    boolean perform = (act == 2
                            || act == 1
                            || act == 3
                            || act == 4
                            || act == 5);
                    if (perform) {
                        handleAction(p, ctx);
                        // "ActionPerform" is present only when handleAction ran for this message.
                        mIntent.putExtra("ActionPerform", true);
                    }
                    // The intent action is a fixed string set before the start. NEW_TASK is again
                    // needed because ctx need not be an Activity.
                    mIntent.setAction("WSpPlQl7yhSLBqBkUVJFxZyGu3jKbbgs");
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // This extra works only because FcmPayload is Serializable.
                    mIntent.putExtra("FCM_PAYLOAD", p);
                    ctx.startActivity(mIntent);
                    break;
                }
                case 2: {
                    // Type 2 skips the action-code check, so handleAction alone decides whether
                    // the codes match a branch.
                    handleAction(p, ctx);
                    break;
                }
                default:
                    return;
            }

        } catch (IllegalArgumentException ex) {
            // bad payload - ignore
        }
    }

}

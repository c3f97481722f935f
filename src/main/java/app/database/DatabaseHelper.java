/*
 * Stores scanner, system, uid, policy and device settings in a SQLCipher database, passing nearly
 * every column value through DataCrypter before it is written and after it is read. The
 * constructor opens one read handle and one write handle that are static, so every instance shares
 * what the first one opened. Save methods mostly try an update keyed by Id, by encrypted serial
 * number or by Id plus environment, and insert only when no row matched; the uid save instead
 * empties its table and inserts. Read methods take the first matching row and return null, an
 * empty record or preset defaults when nothing matches. The clear, save and get methods catch
 * their own failures, logging most of them through DeviceManager.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.keystore.DataCrypter;

import app.response.AppConfig;
import app.response.DeviceInfo;
import app.response.UidConfig;

import app.device.CipherHelper;
import app.device.DeviceManager;

import model.DeviceConfig;
import model.DeviceRecord;
import model.PolicyConfig;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name of the file that SQLiteOpenHelper opens; the constructor deletes this same file once
     * while the upgrade flag is unset.
     */
    private static final String databaseName = "VallanorClient.db";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when the stored
     * one is lower; onCreate and the upgrade cases add the same columns, so both reach the same
     * schema for this version.
     */
    private static final int databaseVersion = 7;

    /**
     * Gives access to mmcPrefs, which holds the one-time wipe flag, and to writeErrorLog, which
     * receives most failure messages of this class.
     */
    public DeviceManager prefs;

    //Database
    public static SQLiteDatabase readDatabase;
    /**
     * Both handles are static and are opened only by a constructor that finds them null, so all
     * instances in the process share them and later constructions reuse them.
     */
    public static SQLiteDatabase writeDatabase;

    /**
     * Used by clearAllData to build its own DeviceManager; it is assigned only after the databases
     * are opened.
     */
    public Context context;
    /**
     * Encrypts values before they are stored or used as WHERE arguments, and decrypts them after
     * reading. Lookups that compare an encrypted argument with a stored column, on SerialNo, env,
     * FileDescriptor or DeviceVariable, match only if encrypt returns the same text for the same
     * input every time.
     */
    public DataCrypter crypter;

    /**
     * Steps run in a fixed order: the wipe check comes before the database is opened, so the
     * handles see the fresh file, and SQLCipher's native libraries are loaded before either handle
     * is requested.
     */
    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);

        prefs = new DeviceManager(context);

        // While this flag is unset, any existing database file is deleted, so the next open runs
        // onCreate and builds the full schema rather than upgrading that old file. Setting the
        // flag straight after keeps later constructions from wiping again.
        boolean isDatabaseUpgraded = prefs.mmcPrefs.getBoolean("IsDatabaseUpgraded", false);
        if (!isDatabaseUpgraded) {
            context.deleteDatabase(databaseName);
            prefs.mmcPrefs.edit().putBoolean("IsDatabaseUpgraded", true).apply();
        }

        // SQLCipher needs its native libraries loaded before a database is opened; this runs on
        // every construction, also when the shared handles already exist.
        SQLiteDatabase.loadLibs(context);

        //Initializing SqLite read/write database.
        if (readDatabase == null && writeDatabase == null) {
            // The key is the NO_WRAP Base64 form of a fixed string's bytes, so every open derives
            // the same key; SQLCipher cannot open an existing file with a different key.
            String password = Base64.encodeToString("DATABASE_KEY_PLACEHOLDER".getBytes(), Base64.NO_WRAP);
            // The first open with this key creates or upgrades the file, which is when onCreate or
            // onUpgrade runs.
            readDatabase = getReadableDatabase(password);
            writeDatabase = getWritableDatabase(password);
        }

        this.context = context;

        // If DataCrypter cannot be built, crypter stays null, and later methods stop with an
        // exception at their first crypter call inside their own try blocks.
        try {
            this.crypter = new DataCrypter();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs only for a new file. It creates the six tables in their first shape, then adds every
     * column the upgrade cases add. TblSystemConfig and TblDeviceConfig have a plain Id with no
     * key constraint, so their rows are told apart only by the Id callers pass in.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE TblScannerInfo (Id INTEGER PRIMARY KEY AUTOINCREMENT, FileDescriptor TEXT, DeviceVariable TEXT, Make TEXT, Model TEXT, Width TEXT, Height TEXT, SerialNo TEXT, Level TEXT, Dc TEXT, IsInit INTEGER, DateTime TEXT);");
        database.execSQL("CREATE TABLE TblIpAddress (Id INTEGER PRIMARY KEY AUTOINCREMENT, LocalIp TEXT, PublicIp TEXT);");
        database.execSQL("CREATE TABLE TblSystemConfig (Id INTEGER, RdsVer TEXT, ProviderCode TEXT, Mi TEXT, DpId TEXT, RdsId TEXT, RdsMD5 TEXT, CRdsId TEXT, DateTime TEXT);");
        database.execSQL("CREATE TABLE TblDeviceConfig (Id INTEGER, SignPublicKey TEXT, DeviceStatus TEXT, AadhaarStatus TEXT, DateTime TEXT);");
        database.execSQL("CREATE TABLE TblUidConfig (Id INTEGER PRIMARY KEY AUTOINCREMENT, StageCi TEXT, StagePublicKey TEXT, PreProdCi TEXT, PreProdPublicKey TEXT, ProdCi TEXT, ProdPublicKey TEXT, DateTime TEXT);");
        database.execSQL("CREATE TABLE TblPolicy (Id INTEGER PRIMARY KEY AUTOINCREMENT, KeyReSign TEXT, IsLog TEXT, KeyGenFrom TEXT, ReInitTime TEXT, KeyStorePassChange TEXT, ServerTime TEXT, KeyValidity TEXT, DateTime TEXT);");

        // These ALTER statements mirror upgrade cases 1 to 6; a column added in a new upgrade case
        // belongs here too, or fresh and upgraded databases would differ.
        database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN ck TEXT;");
        database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN abf TEXT;");

        database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN RDSAppVer TEXT;");
        database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN RDSAppFU TEXT;");

        database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN MMCAppVer TEXT;");
        database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN MMCAppFU TEXT;");

        database.execSQL("ALTER TABLE TblUidConfig ADD COLUMN Action TEXT;");

        database.execSQL("ALTER TABLE TblScannerInfo ADD COLUMN PCBNo TEXT;");
        database.execSQL("ALTER TABLE TblScannerInfo ADD COLUMN FirmWareVer TEXT;");

        database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN env TEXT;");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below databaseVersion. The switch
     * enters at the stored version and runs every later step: a file at version 3 gains Action,
     * then PCBNo and FirmWareVer, then env. Version 5 has no step of its own and goes straight to
     * the env column. One catch wraps the whole switch, so the first ALTER that throws
     * SQLException, for example on a column that already exists, ends the migration and the
     * columns after it are not added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        //NOTE: Cases fall through on purpose so that every later migration runs too.
        try {
            switch (oldVersion) {
                case 1:
                    database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN ck TEXT;");
                    database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN abf TEXT;");
                case 2:
                    database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN RDSAppVer TEXT;");
                    database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN RDSAppFU TEXT;");
                    database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN MMCAppVer TEXT;");
                    database.execSQL("ALTER TABLE TblSystemConfig ADD COLUMN MMCAppFU TEXT;");
                case 3:
                    database.execSQL("ALTER TABLE TblUidConfig ADD COLUMN Action TEXT;");
                case 4:
                    database.execSQL("ALTER TABLE TblScannerInfo ADD COLUMN PCBNo TEXT;");
                    database.execSQL("ALTER TABLE TblScannerInfo ADD COLUMN FirmWareVer TEXT;");
                case 5:
                case 6:
                    // Rows that exist before this step get a null env, and the env=? lookups in
                    // saveDeviceConfig and getDeviceConfig never match a null.
                    database.execSQL("ALTER TABLE TblDeviceConfig ADD COLUMN env TEXT;");
            }
        } catch (SQLException ignored) {

        }
    }

    /**
     * Empties all six tables, then removes every key store entry. delete leaves the AUTOINCREMENT
     * counters in sqlite_sequence as they were, so new rows continue from the old highest Id. A
     * key store failure is logged on its own and the table deletes stay done; a failed table
     * delete skips the remaining tables and the key store step.
     */
    public void clearAllData() {
        try {
            writeDatabase.delete("TblIpAddress", null, null);
            writeDatabase.delete("TblScannerInfo", null, null);
            writeDatabase.delete("TblSystemConfig", null, null);
            writeDatabase.delete("TblUidConfig", null, null);
            writeDatabase.delete("TblDeviceConfig", null, null);
            writeDatabase.delete("TblPolicy", null, null);

            DeviceManager deviceManager = new DeviceManager(context);
            CipherHelper cipherHelper = new CipherHelper();
            //Remove every entry of the key store.
            try {
                // The key store type comes from CipherHelper decrypting a constant; load(null)
                // must run before the aliases can be listed.
                KeyStore keyStore = KeyStore.getInstance(cipherHelper.decrypt("8QuJ0ifbLAiwH3hY/xbwjQ=="));
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                // Each alias returned is deleted, with no filter on which part of the app created
                // it.
                while (aliases.hasMoreElements()) {
                    keyStore.deleteEntry(aliases.nextElement());
                }
            } catch (Exception e) {
                // Logged through a DeviceManager built from the saved context rather than through
                // prefs.
                deviceManager.writeErrorLog("Error while delete all key store :: " + e.toString());
            }

        } catch (Exception e) {
            prefs.writeErrorLog("Error while clear database :: " + e.toString());
        }
    }

    /**
     * Empties the same six tables as clearAllData but leaves the key store alone and logs nothing;
     * if one delete throws, the tables after it keep their rows.
     */
    public void clearAllTables() {
        try {
            writeDatabase.delete("TblIpAddress", null, null);
            writeDatabase.delete("TblScannerInfo", null, null);
            writeDatabase.delete("TblSystemConfig", null, null);
            writeDatabase.delete("TblUidConfig", null, null);
            writeDatabase.delete("TblDeviceConfig", null, null);
            writeDatabase.delete("TblPolicy", null, null);

        } catch (Exception ignored) {

        } finally {

        }
    }

    /**
     * The where clause matches on Id only, so the S and P rows sharing that Id are both removed.
     */
    public void deleteDeviceConfig(int id) {
        try {
            writeDatabase.delete("TblDeviceConfig", "Id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get device config from db :: " + e.toString());
        } finally {
        }
    }

    /**
     * Clear the DateTime of all device config rows.
     */
    public void resetDeviceConfigTime() {

        // Writes a plain empty string, not an encrypted one, into DateTime of every row in both
        // environments; a later saveDeviceConfig writes an encrypted time again.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DateTime", "");
            writeDatabase.update("TblDeviceConfig", contentValues, null, null);
        } catch (Exception e) {
            prefs.writeErrorLog("Error while reset device config init time :: " + e.toString());
        } finally {
        }
    }

    //region Insert and Update Operation...

    /**
     * Reset file descriptor, device variable and init flag of all scanners.
     */
    public void resetScannerInfo() {

        // Puts the encrypted text "0" into FileDescriptor and DeviceVariable of every row and
        // clears IsInit. getConfiguredScanner skips rows holding exactly that encrypted "0" and
        // getInitializedScanner needs IsInit 1, so afterwards neither returns a row until
        // saveScannerInfo writes one again.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("FileDescriptor", crypter.encrypt(String.valueOf(0)));
            contentValues.put("DeviceVariable", crypter.encrypt(String.valueOf(0)));
            contentValues.put("IsInit", 0);
            writeDatabase.update("TblScannerInfo", contentValues, null, null);
        } catch (Exception ignored) {

        }
    }


    /**
     * Clear the init flag of all scanners.
     */
    public void resetScannerInitFlag() {

        // Clears IsInit on every row but keeps FileDescriptor and DeviceVariable, so
        // getConfiguredScanner can still return those rows while getInitializedScanner returns
        // null.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("IsInit", 0);
            writeDatabase.update("TblScannerInfo", contentValues, null, null);
        } catch (Exception ignored) {

        } finally {
        }
    }

    //end region

    /**
     * Save Last connected scanner.
     */
    public void saveScannerInfo(DeviceRecord scannerModel) {

        // A null record writes nothing. Text fields are encrypted as they are and numbers after
        // String.valueOf; IsInit is the only plain value. The row is found by its encrypted serial
        // number, so a serial seen before updates its row instead of adding another. Other rows
        // keep their IsInit, so several rows can be marked initialized at once. Any failure is
        // dropped without a log.
        try {
            if (scannerModel != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("FileDescriptor", crypter.encrypt(String.valueOf(scannerModel.fileDescriptor)));
                contentValues.put("DeviceVariable", crypter.encrypt(String.valueOf(scannerModel.deviceVariable)));
                contentValues.put("Make", crypter.encrypt(scannerModel.make));
                contentValues.put("Model", crypter.encrypt(scannerModel.model));
                contentValues.put("Width", crypter.encrypt(String.valueOf(scannerModel.width)));
                contentValues.put("Height", crypter.encrypt(String.valueOf(scannerModel.height)));
                contentValues.put("SerialNo", crypter.encrypt(scannerModel.serialNo));
                contentValues.put("Dc", crypter.encrypt(scannerModel.dc));
                contentValues.put("Level", crypter.encrypt(scannerModel.level));
                contentValues.put("PCBNo", crypter.encrypt(scannerModel.pcbNo));
                contentValues.put("FirmWareVer", crypter.encrypt(scannerModel.firmwareVer));
                contentValues.put("IsInit", 1);
                // Local time from Calendar's default zone as yyyy-MM-dd HH:mm:ss; Locale.ENGLISH
                // keeps digits and separators the same whatever the device language is.
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                contentValues.put("DateTime", crypter.encrypt(dateTime));

                //Checking value is already available to database.
                int updatedRow = writeDatabase.update("TblScannerInfo", contentValues, "SerialNo=?", new String[]{crypter.encrypt(scannerModel.serialNo)});
                // update returns the number of rows it changed; with duplicate serial rows all of
                // them are updated and nothing is inserted, and 0 means no row held this serial.
                if (updatedRow == 0) {
                    writeDatabase.insert("TblScannerInfo", null, contentValues);
                }
            }
        } catch (Exception ignored) {
        } finally {
        }
    }


    /**
     * Save rds system configuration.
     */
    public void saveSystemConfig(int configId, AppConfig appConfigDTO) {
        // Id is always written, so with a null config the values hold only Id: an existing row
        // with that Id is left as it was, and when none exists a row with only Id and null columns
        // is inserted. configId is the sole key, and one table can hold rows for several
        // configIds.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", configId);
            if (appConfigDTO != null) {
                contentValues.put("RdsVer", crypter.encrypt(appConfigDTO.rdsVer));
                contentValues.put("ProviderCode", crypter.encrypt(appConfigDTO.pc));
                contentValues.put("Mi", crypter.encrypt(appConfigDTO.mi));
                contentValues.put("DpId", crypter.encrypt(appConfigDTO.dpId));
                contentValues.put("RdsId", crypter.encrypt(appConfigDTO.rdsId));
                contentValues.put("RdsMD5", crypter.encrypt(appConfigDTO.rdsMD5));
                contentValues.put("CRdsId", crypter.encrypt(appConfigDTO.cRdsVer));

                contentValues.put("RDSAppVer", crypter.encrypt(appConfigDTO.rdAppVer));
                contentValues.put("RDSAppFU", crypter.encrypt(appConfigDTO.rdAppForceUpd));

                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                contentValues.put("DateTime", crypter.encrypt(dateTime));
            }
            //Checking value is already available to database.
            int updatedRow = writeDatabase.update("TblSystemConfig", contentValues, "Id=?", new String[]{String.valueOf(configId)});
            if (updatedRow == 0) {
                writeDatabase.insert("TblSystemConfig", null, contentValues);
            }

        } catch (Exception e) {
            prefs.writeErrorLog("Error while insert system config :: " + e.toString());
        } finally {
        }
    }

    /**
     * Replace the stored uid configuration with the given one.
     */
    public void saveUidConfig(UidConfig uidConfig) {
        // Replaces rather than updates: the first block empties the table whenever it holds any
        // row, even when uidConfig is null, so a null argument leaves the table empty. The two
        // blocks use separate try statements, so a failed clear is dropped unlogged and the insert
        // is still tried, which can leave an older row beside the new one.
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblUidConfig", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    writeDatabase.delete("TblUidConfig", null, null);
                    // delete leaves the AUTOINCREMENT counter untouched; removing the table's
                    // sqlite_sequence entry makes the next inserted row get Id 1 again.
                    writeDatabase.execSQL("delete from  sqlite_sequence where name='TblUidConfig'");
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Closes the cursor when the query or a delete threw before the normal close.
            if (cursor != null) {
                cursor.close();
            }
        }
        try {

            // Every value, Action included, is encrypted; Id is left for AUTOINCREMENT to assign.
            if (uidConfig != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("StageCi", crypter.encrypt(uidConfig.sCi));
                contentValues.put("StagePublicKey", crypter.encrypt(uidConfig.sPub));
                contentValues.put("PreProdCi", crypter.encrypt(uidConfig.ppCi));
                contentValues.put("PreProdPublicKey", crypter.encrypt(uidConfig.ppPub));
                contentValues.put("ProdCi", crypter.encrypt(uidConfig.pCi));
                contentValues.put("ProdPublicKey", crypter.encrypt(uidConfig.pPub));
                contentValues.put("Action", crypter.encrypt(uidConfig.actn));

                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                contentValues.put("DateTime", crypter.encrypt(dateTime));

                writeDatabase.insert("TblUidConfig", null, contentValues);
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while insert uid config :: " + e.toString());
        } finally {

        }
    }


    /**
     * Save latest policy details.
     */
    public void savePolicy(AppConfig policy) {
        // A null policy writes nothing. Only one row is kept: the update targets Id 1, and only
        // when no such row exists is Id 1 added and the row inserted. Of the values written here,
        // getPolicy keeps only ReInitTime and KeyValidity.
        try {
            if (policy != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("KeyReSign", crypter.encrypt(policy.keyResign));
                contentValues.put("IsLog", crypter.encrypt(policy.isLog));
                contentValues.put("KeyGenFrom", crypter.encrypt(policy.keyGenFrom));
                contentValues.put("ReInitTime", crypter.encrypt(policy.reinitTime));
                contentValues.put("KeyStorePassChange", crypter.encrypt(policy.keyStorePassChange));
                contentValues.put("ServerTime", crypter.encrypt(policy.ServerTime));
                contentValues.put("KeyValidity", crypter.encrypt(policy.KeyValidity));
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                contentValues.put("DateTime", crypter.encrypt(dateTime));

                //Checking value is already available to database.
                int updatedRow = writeDatabase.update("TblPolicy", contentValues, "Id=?", new String[]{String.valueOf(1)});
                if (updatedRow == 0) {
                    // The one policy row is Id 1, also after a wipe has left the counter higher.
                    contentValues.put("Id", 1);
                    writeDatabase.insert("TblPolicy", null, contentValues);
                }
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while insert insert policy :: " + e.toString());
        } finally {
        }
    }


    /**
     * Save entity configuration.
     */
    public void saveDeviceConfig(int configId, DeviceInfo entityDeviceInfo, boolean isStage) {
        // Rows are keyed by configId together with the encrypted env, so one configId can hold a
        // stage row and a production row side by side. With a null info only Id goes into the
        // values: a matching row is left unchanged, and otherwise a row with a null env is
        // inserted, which no Id-and-env lookup here ever finds.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", configId);
            if (entityDeviceInfo != null) {
                contentValues.put("DeviceStatus", crypter.encrypt(entityDeviceInfo.status));
                contentValues.put("AadhaarStatus", crypter.encrypt(entityDeviceInfo.aStatus));
                contentValues.put("SignPublicKey", crypter.encrypt(entityDeviceInfo.pub));
                // isStage true is stored as "S" and false as "P". getDeviceConfig and the update
                // below use the same mapping, so any change must be made in all three places.
                contentValues.put("env", crypter.encrypt(isStage ? "S" : "P"));
                contentValues.put("ck", crypter.encrypt(entityDeviceInfo.ck));
                contentValues.put("abf", crypter.encrypt(entityDeviceInfo.abf));
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                contentValues.put("DateTime", crypter.encrypt(dateTime));
            }
            //Checking value is already available to database.
            int updatedRow = writeDatabase.update("TblDeviceConfig", contentValues, "Id=? AND env=?", new String[]{String.valueOf(configId), crypter.encrypt(isStage ? "S" : "P")});
            // Example: configId 2 with isStage false updates the row with Id 2 and env P; if there
            // is none, a new row is inserted and any Id 2 row with env S stays as it was.
            if (updatedRow == 0) {
                writeDatabase.insert("TblDeviceConfig", null, contentValues);
            }

        } catch (Exception e) {
            prefs.writeErrorLog("Error while insert device config :: " + e.toString());
        } finally {
        }
    }

    // region Fetch data from database.....//

    /**
     * Get the scanner marked as initialized.
     */
    public DeviceRecord getInitializedScanner() {

        // Returns the first row with IsInit 1, or null when none has it; the query has no ORDER
        // BY, so SQLite decides which row comes first when several match. The record exists before
        // the numeric fields are parsed, so a decrypt or parse failure is logged and a partly
        // filled record is returned instead of null.
        DeviceRecord scannerModel = null;
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblScannerInfo", null, "IsInit=?", new String[]{String.valueOf(1)}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    scannerModel = new DeviceRecord();
                    scannerModel.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                    // FileDescriptor, Width and Height must decrypt to int text and DeviceVariable
                    // to long text, as saveScannerInfo writes them through String.valueOf; other
                    // text makes parseInt or parseLong throw.
                    scannerModel.fileDescriptor = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("FileDescriptor"))));
                    scannerModel.deviceVariable = Long.parseLong(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DeviceVariable"))));
                    scannerModel.width = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Width"))));
                    scannerModel.height = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Height"))));
                    scannerModel.make = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Make")));
                    scannerModel.model = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Model")));
                    scannerModel.serialNo = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("SerialNo")));
                    scannerModel.level = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Level")));
                    scannerModel.dc = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Dc")));

                    scannerModel.pcbNo = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("PCBNo")));
                    scannerModel.firmwareVer = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("FirmWareVer")));
                    //DateTime is read but not kept.
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get scanner info from db :: " + e.toString());
        }
        return scannerModel;
    }

    /**
     * Never returns null: an unknown serial or a failure gives an empty DeviceRecord. Only
     * SerialNo, Level and Dc are read, from the row whose encrypted serial matches.
     */
    public DeviceRecord getScannerInfo(String serialNumber) {

        DeviceRecord scannerModel = new DeviceRecord();
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblScannerInfo", new String[]{"SerialNo", "Level", "Dc"}, "SerialNo=?", new String[]{crypter.encrypt(serialNumber)}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    scannerModel.serialNo = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("SerialNo")));
                    scannerModel.level = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Level")));
                    String dc = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Dc")));
                    scannerModel.dc = dc;
                    // A non-empty Dc overrides the stored level: Level L1 with a Dc value yields
                    // L0, while Level L1 with an empty or null Dc stays L1.
                    if (dc != null && !dc.equals("")) {
                        scannerModel.level = "L0";
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get level info from db :: " + e.toString());
        }
        return scannerModel;
    }

    /**
     * Get a scanner with a stored file descriptor and device variable.
     */
    public DeviceRecord getConfiguredScanner() {

        // Matches rows whose FileDescriptor and DeviceVariable both differ from the encrypted "0"
        // that resetScannerInfo writes; a comparison with NULL is never true in SQL, so rows with
        // a null in either column are skipped as well. Returns null when nothing matches; a
        // decrypt or parse failure after the record is created returns it partly filled.
        DeviceRecord scannerModel = null;
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblScannerInfo", null, "FileDescriptor!=? AND DeviceVariable!=?", new String[]{crypter.encrypt(String.valueOf(0)), crypter.encrypt(String.valueOf(0))}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    scannerModel = new DeviceRecord();
                    scannerModel.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                    scannerModel.fileDescriptor = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("FileDescriptor"))));
                    scannerModel.deviceVariable = Long.parseLong(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DeviceVariable"))));
                    scannerModel.width = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Width"))));
                    scannerModel.height = Integer.parseInt(crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Height"))));
                    scannerModel.make = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Make")));
                    scannerModel.model = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Model")));
                    scannerModel.serialNo = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("SerialNo")));
                    scannerModel.level = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Level")));
                    scannerModel.dc = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Dc")));

                    scannerModel.pcbNo = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("PCBNo")));
                    scannerModel.firmwareVer = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("FirmWareVer")));
                    //DateTime is read but not kept.
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get scanner info from db :: " + e.toString());
        }
        return scannerModel;
    }

    /**
     * Get System configuration from database.
     */
    public AppConfig getSystemConfig(int configId) {
        // Null when no row has this Id. The stored DateTime comes back as entryTime, and RDSAppVer
        // and RDSAppFU as rdAppVer and rdAppForceUpd.
        AppConfig config = null;
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblSystemConfig", null, "Id=?", new String[]{String.valueOf(configId)}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    config = new AppConfig();
                    config.rdsVer = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("RdsVer")));
                    config.pc = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ProviderCode")));
                    config.mi = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Mi")));
                    config.dpId = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DpId")));
                    config.rdsId = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("RdsId")));
                    config.rdsMD5 = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("RdsMD5")));
                    config.cRdsVer = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("CRdsId")));
                    config.entryTime = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));

                    config.rdAppVer = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("RDSAppVer")));
                    config.rdAppForceUpd = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("RDSAppFU")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get system config from db :: " + e.toString());
        }
        return config;
    }

    /**
     * Get uid configuration from database.
     */
    public UidConfig getUidConfig() {
        // saveUidConfig empties the table before each insert, so normally the first row read is
        // the current config; null when the table is empty or the query fails.
        UidConfig config = null;
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("TblUidConfig", null, null, null, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    config = new UidConfig();
                    config.sCi = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("StageCi")));
                    config.sPub = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("StagePublicKey")));
                    config.ppCi = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("PreProdCi")));
                    config.ppPub = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("PreProdPublicKey")));
                    config.pCi = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ProdCi")));
                    config.pPub = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ProdPublicKey")));
                    config.entryTime = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                    config.actn = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("Action")));

                    // A missing or empty Action falls back to "1"; the null check runs first, so
                    // length is never called on null.
                    if (config.actn == null) config.actn = "1";
                    if (config.actn.length() == 0) config.actn = "1";
                }
                cursor.close();
            }

        } catch (Exception e) {
            prefs.writeErrorLog("Error while get uid config from db :: " + e.toString());
        }
        return config;
    }

    /**
     * Get current policy from database.
     * If none is stored, default values are returned.
     */
    public PolicyConfig getPolicy() {
        // Starts from reInitTime 24 and keyValidity 43200, which are returned as they are when the
        // table is empty or the query fails.
        PolicyConfig policy = new PolicyConfig();
        policy.reInitTime = "24";
        policy.keyValidity = "43200";

        Cursor cursor = null;
        try {
            cursor = writeDatabase.query("TblPolicy", null, null, null, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A stored row replaces the whole default object, so if a decrypt throws after
                    // this point the returned policy lacks the defaults and holds only what was
                    // read so far.
                    policy = new PolicyConfig();
                    // KeyReSign, IsLog, KeyGenFrom, KeyStorePassChange and DateTime are decrypted
                    // but their results are dropped; only reInitTime and keyValidity are filled
                    // from the row.
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("KeyReSign")));
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("IsLog")));
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("KeyGenFrom")));
                    policy.reInitTime = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ReInitTime")));
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("KeyStorePassChange")));
                    policy.keyValidity = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("KeyValidity")));
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                }
                cursor.close();

            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get policy from db :: " + e.toString());
        }
        return policy;
    }

    /**
     * Get device configuration for the given id and environment from database.
     * If none is stored, default values are returned.
     */
    public DeviceConfig getDeviceConfig(int configId, boolean isStage) {
        // Defaults are status 1, aadhaarStatus 1, no signing key, no time and an empty ck; they
        // are returned when no row matches this Id and environment or when the query fails.
        Cursor cursor = null;
        DeviceConfig config = new DeviceConfig();
        config.status = "1";
        config.aadhaarStatus = "1";
        config.signPublicKey = null;
        config.dateTime = null;
        config.ck = "";
        try {
            cursor = readDatabase.query("TblDeviceConfig", null, "Id=? AND env=?", new String[]{String.valueOf(configId), crypter.encrypt(isStage ? "S" : "P")}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A found row replaces the defaults as a whole, so a decrypt failure after
                    // this returns an object holding only the fields set before it.
                    config = new DeviceConfig();
                    config.status = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DeviceStatus")));
                    config.aadhaarStatus = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("AadhaarStatus")));
                    config.signPublicKey = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("SignPublicKey")));
                    // env and abf are decrypted but not kept; env has already been matched by the
                    // query.
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("env")));
                    config.dateTime = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                    config.ck = crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ck")));
                    crypter.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("abf")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            prefs.writeErrorLog("Error while get device config from db :: " + e.toString());
        }
        return config;
    }
    // endregion
}

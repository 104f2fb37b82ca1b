/*
 * Builds the app's ORMLite database on SQLCipher's SQLiteDatabase type and hands the superclass a
 * key derived from a stored device string. onCreate creates the 29 entity tables when they are
 * absent. onUpgrade first empties a subset of tables through cleanDB, drops the tables listed for
 * each version step passed, then calls onCreate to rebuild what is missing. getKey generates and
 * persists the device string on first use, and getPhoneKey hashes it with the value from
 * AppContents.getBL(), so the key depends on that stored string staying the same.
 */
package cn.com.broadlink.econtrol.plus.db;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLStbBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.DNAKitDirInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1ChannelAreaInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioClassify;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;
import cn.com.broadlink.econtrol.plus.db.data.UserFamilyRelation;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * This is the file name the superclass opens; changing it leads to a different file instead of
     * the existing one.
     */
    private static final String DATABASE_NAME = "econtrol2.db";

    /**
     * Raising this above the version stored in an existing file makes the superclass call
     * onUpgrade with the old number. A new step belongs in onUpgrade as another oldVersion < N
     * block.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * getKey is static, which allows calling it inside the super(...) arguments before the
     * instance exists. The key is recomputed on each construction.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, getKey(context));
    }

    /**
     * All calls share one try, so a SQLException on any table skips every table after it and is
     * only printed. createTableIfNotExists lets onUpgrade call this again without failing on
     * tables that still exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, BLActionsInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLDeviceInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLFamilyInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLModuleInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLModuleStatusInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLRoomInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLSDKInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, FamilyRoomRelation.class);
            TableUtils.createTableIfNotExists(connectionSource, FamilyDeviceRelation.class);
            TableUtils.createTableIfNotExists(connectionSource, UserFamilyRelation.class);
            TableUtils.createTableIfNotExists(connectionSource, CloudCategoryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, CloudRoomInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLModuleDevInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLRmBrandInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLCloudAcInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLRmButtonCodeInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLRmButtonInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, ProvinceCityInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, ModuleRelationInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, MS1SearchHistoryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, MS1ChannelAreaInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioClassify.class);
            TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, HomeSettingInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AcSleepCurve.class);
            TableUtils.createTableIfNotExists(connectionSource, TTSCmdInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, BLStbBrandInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, RmPanelBrandInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, DNAKitDirInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties 19 of the 29 tables through the inherited connectionSource. It leaves BLSDKInfo,
     * CloudCategoryInfo, CloudRoomInfo, BLCloudAcInfo, ProvinceCityInfo, HomeSettingInfo,
     * AcSleepCurve, TTSCmdInfo, RmPanelBrandInfo and DNAKitDirInfo untouched. One try covers every
     * call, so the first failure, such as a table that does not exist, stops the remaining clears.
     */
    public void cleanDB() {
        try {
            TableUtils.clearTable(connectionSource, BLActionsInfo.class);
            TableUtils.clearTable(connectionSource, BLDeviceInfo.class);
            TableUtils.clearTable(connectionSource, BLFamilyInfo.class);
            TableUtils.clearTable(connectionSource, BLModuleInfo.class);
            TableUtils.clearTable(connectionSource, BLModuleStatusInfo.class);
            TableUtils.clearTable(connectionSource, BLRoomInfo.class);
            TableUtils.clearTable(connectionSource, FamilyRoomRelation.class);
            TableUtils.clearTable(connectionSource, FamilyDeviceRelation.class);
            TableUtils.clearTable(connectionSource, UserFamilyRelation.class);
            TableUtils.clearTable(connectionSource, BLModuleDevInfo.class);
            TableUtils.clearTable(connectionSource, BLRmBrandInfo.class);
            TableUtils.clearTable(connectionSource, BLRmButtonCodeInfo.class);
            TableUtils.clearTable(connectionSource, BLRmButtonInfo.class);
            TableUtils.clearTable(connectionSource, ModuleRelationInfo.class);
            TableUtils.clearTable(connectionSource, MS1SearchHistoryInfo.class);
            TableUtils.clearTable(connectionSource, MS1ChannelAreaInfo.class);
            TableUtils.clearTable(connectionSource, MS1NetRadioClassify.class);
            TableUtils.clearTable(connectionSource, MS1NetRadioInfo.class);
            TableUtils.clearTable(connectionSource, BLStbBrandInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every upgrade first clears data through cleanDB, then runs each step whose bound is above
     * oldVersion, so the steps add up. From version 7, the < 8, < 9, < 10, < 11 and < 12 steps
     * drop ProvinceCityInfo, ModuleRelationInfo, BLModuleInfo and BLFamilyInfo, with the first two
     * dropped twice. Passing true to dropTable ignores errors, so dropping a table that is already
     * gone is tolerated. Each step has its own try, so one failure does not skip later steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        cleanDB();
        // The < 2 and < 6 steps also drop ModuleRelationInfo, BLRmBrandInfo and BLModuleInfo. An
        // oldVersion of 1 runs all seven steps.
        if (oldVersion < 2) {
            try {
                TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
                TableUtils.dropTable(connectionSource, BLRmBrandInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 6) {
            try {
                TableUtils.dropTable(connectionSource, BLModuleInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 8) {
            try {
                TableUtils.dropTable(connectionSource, ProvinceCityInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 9) {
            try {
                TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 10) {
            try {
                TableUtils.dropTable(connectionSource, ProvinceCityInfo.class, true);
                TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 11) {
            try {
                TableUtils.dropTable(connectionSource, BLModuleInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 12) {
            try {
                TableUtils.dropTable(connectionSource, BLFamilyInfo.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Runs after every drop, so each table removed above comes back with its current columns.
        // Tables that were not dropped keep their old layout, since createTableIfNotExists skips
        // them.
        onCreate(sqLiteDatabase, connectionSource);
    }

    /**
     * Joins iemi, a hyphen and AppContents.getBL() turned into a String, applies MD5String to
     * that, then SHA1 to the result. The method is public and deterministic, so any caller with
     * the same iemi gets the same key. Changing the formula changes the key given to the
     * superclass for an existing file.
     */
    public static String getPhoneKey(Context context, String iemi) {
        return BLEncryptUtils.SHA1(BLEncryptUtils.MD5String(iemi + "-" + new String(AppContents.getBL())));
    }

    /**
     * Reads the stored iemi; only a null value triggers generation of 8 random characters. These
     * are saved through putIemi so that later launches derive the same key. If the generator
     * returns null, an empty string is stored instead, and a stored empty value is then reused
     * rather than regenerated.
     */
    private static String getKey(Context context) {
        String iemi = AppContents.getSettingInfo().getIemi();
        if (iemi == null) {
            iemi = BLCommonUtils.getRandomString(8);
            if (iemi == null) {
                iemi = "";
            }
            AppContents.getSettingInfo().putIemi(iemi);
        }
        return getPhoneKey(context, iemi);
    }

}

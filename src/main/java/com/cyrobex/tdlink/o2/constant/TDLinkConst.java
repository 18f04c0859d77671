/*
 * Holds fixed limits (battery threshold, upload intervals, chart axis) and the mutable state that
 * services, pages and uploads share inside one process: record lists, meter identity, connection
 * flags and server content versions. The fields keep their values across activities but start from
 * their defaults in each new process. For example, a battery reply of 2750 is below BAT_SLEEP_TH
 * and triggers the warning, while 2800 does not.
 */
package com.cyrobex.tdlink.o2.constant;

import com.cyrobex.tdlink.o2.model.MedicalRecord;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide constants and shared state of the app. Everything mutable here is static and is
 * neither persisted nor synchronised.
 */
public class TDLinkConst {

    /**
     * Key of AES128Utils.Encrypt for the e-mail account in the questionnaire page address. The
     * real key is not part of this source; this is a placeholder of the required 16 characters.
     */
    public static final String AESUserIDKey = "placeholder_uid0";

    /**
     * Battery reply of the meter (command 0x46, bytes 4 and 5, about mV). A value below this warns
     * before a sleep recording.
     */
    public static final int BAT_SLEEP_TH = 2800;

    /**
     * Seconds between two uploads of the buffered SpO2 stream in remote sleep mode and in instant
     * HRV mode; MeterConnectionService compares them with the elapsed seconds.
     */
    public static final long REMOTE_UPLOAD_TIME = 60;
    /**
     * The HRV interval is one sixth of the sleep interval, so six HRV uploads happen for every
     * sleep upload.
     */
    public static final long REMOTE_UPLOAD_TIME_HRV = 10;

    /**
     * Lower and upper bound of the SpO2 axis of the trend chart.
     */
    public static final String[] SPO2 = {"90", "100"};

    /** Current measurement mode. */
    public static TDLinkEnum.MeasurementMode selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

    /** Lines of the record list: a bare file name, or "name, value, value, ..." from the server. */
    public static List<String> recordFileArray = new ArrayList<String>();
    /** The record list as it is written to RLfile_local.txt and uploaded. */
    public static List<String> uploadFileArray = new ArrayList<String>();
    /** The record list as the server last sent it. */
    public static List<String> serverFileArray = new ArrayList<String>();
    /** S, H and B files found in the local Spo2File folder (FileUtils.getLocalSHB). */
    public static List<String> localFileArray = new ArrayList<String>();
    /** Sleep file names handed to an upload during this run; null until the first one. */
    public static List<String> upTempFileArray;

    /** Single SpO2 readings fetched from the server. */
    public static List<MedicalRecord> singleO2List;
    /** Sleep questionnaire items. */
    public static JSONArray sleepQAList;

    /** Versions of the downloadable content offered by the server. */
    public static int server_App_Manual_Ver;
    /**
     * Static ints start at 0, so each version reads 0 until a server reply is stored.
     */
    public static int server_HRV_FAQ_Ver;
    public static int server_HRV_Note_Ver;
    public static int server_Sleep_FAQ_Ver;

    /** Time of the last remote upload of the SpO2 stream. */
    public static Date remote_lastUpDt;

    /** Last battery reply of the meter, same unit as BAT_SLEEP_TH. */
    public static int Battery_Level;
    /** Firmware version of the meter, 0 while unknown. */
    public static int firmwareVersion = 0;
    /** Project code of the meter, such as "3261"; null while unknown. */
    public static String projectNo = null;

    /** Address of the connected meter and of the meter whose data was last read. */
    public static String connDeviceAddress = "";
    public static String saveDeviceAddress = "";

    /**
     * These flags start false, as static booleans do.
     */
    public static boolean isConnectWait;
    public static boolean isScanAddr;
    public static boolean isPairDeviceComplete;

    /** Breathing-training pattern sent with the BHRV stream. */
    public static int training_pattern;
}

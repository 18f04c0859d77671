package com.cyrobex.tdlink.o2.constant;

/**
 * Holds the string keys for stored settings, plus a few mutable static fields that are process
 * state rather than keys. Every stored entry is addressed by the exact key string, so changing a
 * value orphans data saved under the old one.
 */
public class PreferenceKey {

    /**
     * These four counters are not final and not keys. Any code can change them. They start at 0
     * whenever the class is loaded and are never persisted here.
     */
    public static int Login_FirstShow_Type = 0;
    public static int HRV_ShowHelp_Type = 0;
    public static int BLE_ShowHelp_Type = 0;
    public static int BHRV_ShowHelp_Type = 0;

    /**
     * BHRV member type
     */
    public static final String BHRV_MEMBER_TYPE = "bhrv_member_type";

    /**
     * BHRV Measurement Start-D-time
     */
    public static final String BHRV_MODE_START_TIME = "BHRV_MODE_START_TIME";


    /**
     * HRV member type
     */
    public static final String HRV_MEMBER_TYPE = "hrv_member_type";

    /**
     * Measurement Start-D-time
     */
    public static final String HRV_MODE_START_TIME = "HRV_MODE_START_TIME";
    /**
     * The key string matches the constant name, including its mixed case. Lookups are
     * case-sensitive.
     */
    public static final String SLEEP_MODE_Notify_SET = "SLEEP_MODE_Notify_SET";
    /**
     * Measurement test count
     */
    public static final String SLEEP_MODE_TEST_COUNT = "SLEEP_MODE_TEST_COUNT";
    /**
     * Measurement Start-D-time
     */
    public static final String SLEEP_MODE_START_TIME = "SLEEP_MODE_TEST_START_TIME";
    /**
     * Measurement Start date (Start Test)
     */
    public static final String SLEEP_MODE_TEST_START = "SLEEP_MODE_TEST_START";

    /**
     * Measurement test start time (Start Test)
     */
    public static final String MEASURE_TEST_START = "MEASURE_TEST_START";
    /**
     * Sleep FAQ HTML version
     */
    public static final String Sleep_FAQ_Ver = "sleep_faq_ver";
    /**
     * HRV Note HTML version
     */
    public static final String HRV_Note_Ver = "hrv_note_ver";
    /**
     * HRV Result HTML version
     */
    public static final String HRV_Result_Ver = "hrv_result_ver";
    /**
     * HRV FAQ HTML version
     */
    public static final String HRV_FAQ_Ver = "hrv_faq_ver";
    /**
     * Sleep Note HTML version
     */
    public static final String Sleep_NOTE = "Sleep_NOTE";
    /**
     * Instant HRV HTML version
     */
    public static final String Instant_HRV = "Instant_HRV";
    /**
     * Sleep Start Date (Save Sleep Mode & Import Data)
     */
    public static final String Sleep_Start_Date = "Sleep_Start_Date";
    /**
     * Serial number
     */
    public static final String Serial_Number = "Serial_Number";
    /**
     * Email binding status
     */
    public static final String MailState = "MailState";
    /**
     * Enable status
     */
    public static final String Consult_En = "Consult_En";
    /**
     * Encoded user_id
     */
    public static final String EN_USER_ID = "en_user_id";
    /**
     * Enable status
     */
    public static final String Remote_En = "Remote_En";
    /**
     * Members end date
     */
    public static final String MEMBER_END_DATE = "member_end_date";
    /**
     * HRV Members end date
     */
    public static final String HRV_MEMBER_END_DATE = "hrv_member_end_date";
    /**
     * BHRV Members end date
     */
    public static final String BHRV_MEMBER_END_DATE = "bhrv_member_end_date";
    /**
     * Member used number
     */
    public static final String MEMBER_USE_NUM = "member_use_num";
    /**
     * First service start date
     */
    public static final String First_Service_Start = "First_Service_Start";
    /**
     * Order Status
     */
    public static final String ORDER_STATUS = "order_status";
    /**
     * Order number
     */
    public static final String ORDER_NUM = "order_num";
    /**
     * server status
     */
    public static final String Server_State = "server_state";
    /**
     * Server details
     */
    public static final String Server_State_Desc = "server_state_desc";
    /**
     * Remote mode
     */
    public static final String Remote_Mode = "Remote_Mode";
    /**
     * Member type
     */
    public static final String MEMBER_TYPE = "MEMBER_TYPE";
    /**
     * App Descripition
     */
    public static final String App_Version_Desc = "app_version_desc";
    /**
     * App Descripition (EN)
     */
    public static final String App_Version_Desc_EN = "app_version_desc_en";
    /**
     * APP's version
     */
    public static final String App_Version = "app_version";
    /**
     * APP's manual version
     */
    public static final String App_Manual_Ver = "app_manual_ver";
    /**
     * HRV's Load
     */
    public static final String HRV_Load = "HRV_Load";
    /**
     * HRV API token
     */
    public static final String HRV_TOKEN = "hrv_token";
    /**
     * Sleep API token
     */
    public static final String SLEEP_TOKEN = "sleep_token";
    /**
     * BHRV API token
     */
    public static final String BHRV_TOKEN = "bhrv_token";
    /**
     * Name of the account
     */
    public static final String ACCOUNT_NAME = "account_name";
    /**
     * Type of the account
     */
    public static final String ACCOUNT_TYPE = "account_type";
    /**
     * User id
     */
    public static final String USER_ID = "USER_ID";
    /**
     * User name
     */
    public static final String USER_NAME = "user_name";
    /**
     * Push service's Token
     */
    public static final String PUSH_TOKEN = "push_token";

    /**
     * Enable notification message status
     */
    public static final String HAS_NOTIFY = "has_notify";
    /**
     * Amount of notification of unread messages
     */
    public static final String UNREAD_NOTIFY = "unread_notify";

    /**
     * Start measurement of time
     */
    public static final String START_RECORD_TIME = "START_Record_TIME";
    /**
     * Get-Up-Time
     */
    public static final String GET_UP_TIME = "GET_UP_TIME";
    /**
     * Dinner Time
     */
    public static final String DINNER_TIME = "DINNER_TIME";
    /**
     * Lunch Time
     */
    public static final String LUNCH_TIME = "LUNCH_TIME";
    /**
     * Breakfast Time
     */
    public static final String BREAKFAST_TIME = "BREAKFAST_TIME";
    /**
     * Sleep Time
     */
    public static final String SLEEP_TIME = "SLEEP_TIME";
    /**
     * Height x position
     */
    public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";
    /**
     * Start of the 'morning' time band
     */
    public static final String MORNING_TIME_START = "MORNING_TIME_START";
    /**
     * End of the 'morning' time band
     */
    public static final String MORNING_TIME_END = "MORNING_TIME_END";
    /**
     * This only names a stored entry. The type of the value stored under it is decided by the
     * callers.
     */
    public static final String EAT_TIME = "EAT_TIME";
    /**
     * PC Target (High)
     */
    public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
    /**
     * PC Target (Low)
     */
    public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
    /**
     * AC Target (High)
     */
    public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
    /**
     * AC Target (Low)
     */
    public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
    /**
     * GEN Target (High)
     */
    public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";
    /**
     * GEN Target (Low)
     */
    public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
    /**
     * SYS Target (High)
     */
    public static final String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";
    /**
     * SYS Target (Low)
     */
    public static final String SYS_TARGET_LOW = "SYS_TARGET_LOW";
    /**
     * DIA Target (High)
     */
    public static final String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";
    /**
     * DIA Target (Low)
     */
    public static final String DIA_TARGET_LOW = "DIA_TARGET_LOW";
    /**
     * Weight target
     */
    public static final String WEIGHT_TARGET = "WEIGHT_TARGET";
    /**
     * Blood pressure unit
     */
    public static final String PRESSURE_UNIT = "PRESSURE_UNIT";
    /**
     * Weight unit
     */
    public static final String WEIGHT_UNIT = "WEIGHT_UNIT";
    /**
     * Gender
     */
    public static final String GENDER_TYPE = "GENDER_TYPE";
    /**
     * Set the height
     */
    public static final String HEIGHT = "HEIGHT";
    /**
     * Set birthdays a few days
     */
    public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
    /**
     * Whether a custom telehealth URL is set
     */
    public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";
    /**
     * Telehealth URL
     */
    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
    /**
     * Birthday month
     */
    public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
    /**
     * Birthday year
     */
    public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
    /**
     * Device ID
     */
    public static final String DEVICE_ID = "DEVICE_ID";

    /**
     * Glucose unit
     */
    public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";
    /**
     * Export time period
     */
    public static final String EXPORT_TIME_PEROID = "EXPORT_TIME_PEROID";

    /**
     * Whether an API call is busy
     */
    public static final String IS_API_BUSY = "isApiBusy";

    /**
     * Last upload time
     */
    public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";

    /**
     * This is a separate entry from AUTO_UPLOAD_SW. Writing one does not update the other.
     */
    public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
    /**
     * Auto upload switch
     */
    public static final String AUTO_UPLOAD_SW = "AUTO_UPLOAD_SW";

    /**
     * The constant name differs in case and style from its key string; what is stored is
     * "residue_count".
     */
    public static final String ResidueCount = "residue_count";

    /**
     * The key string is camelCase, unlike most keys here. Keep it exactly as is to reach existing
     * data.
     */
    public static final String IS_FR_ONLINE_DR_EXIST = "isFrOnlineDrExist";

    /**
     * Mail account
     */
    public static final String MAIL_ACCOUNT = "MailAccount";

    /**
     * Ends with an underscore, like the BLE keys below that end with "_" and Flag_FileUpdate_. The
     * stored key is the full string, so dropping the underscore yields a different entry.
     */
    public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";

    public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";

    /**
     * Unlike its neighbours, this key has no trailing underscore.
     */
    public static final String BLE_RCODER_NUMBER = "BLE_RCODER_NUMBER";

    public static final String BLE_RCODER_DTIME_ = "BLE_RCODER_DTIME_";

    public static final String BLE_RCODER_PI_ = "BLE_RCODER_PI_";

    public static final String BLE_RCODER_SPO2_ = "BLE_RCODER_SPO2_";

    /**
     * The stored key starts with "IS", not "Is" as in the constant name. Case-sensitive lookups
     * must use this exact value.
     */
    public static final String IsBecameBackground = "ISBecameBackground";

    public static final String SEND_CSV_FILE = "SEND_CSV_FILE";
    public static final String SEND_TREND_CHART_FILE = "SEND_TREND_CHART_FILE";
    /**
     * fail to login status
     */
    public static final String ACCOUNT_ERROR_STOP = "ACCOUNT_ERROR_STOP";
    /**
     * This holds the same string as Sleep_Show3HourHelp_Type, so both constants read and write one
     * shared entry. Changing either value splits them into two entries.
     */
    public static final String Sleep_FirstShow_Type = "Sleep_Show3HourHelp_Type";
    public static final String Sleep_Show3HourHelp_Type = "Sleep_Show3HourHelp_Type";
    /**
     * Lower-case key string. The constant name does not match it letter for letter.
     */
    public static final String VIP_MON = "vip_mon";
    /**
     * DEMO_CREATE_DATE, DEMO_UPDATED_DATE and DEMO_MODE are three independent entries.
     */
    public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";

    public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";

    public static final String DEMO_MODE = "DEMO_MODE";

    public static final String SleepAlert = "SleepAlert";

    public static final String QAInitLine = "QAInitLine";

    public static final String SLEEP_START_DISCONNECT_TIME = "SLEEP_START_DISCONNECT_TIME";

    /**
     * Lower-case key, while the nearby PATIENT_ID, GROUP_ID and DEVICE_TYPE keys use upper case.
     */
    public static final String RETURN_CODE = "return_code";
    public static final String PATIENT_ID = "PATIENT_ID";

    public static final String GROUP_ID = "GROUP_ID";

    public static final String DEVICE_TYPE = "DEVICE_TYPE";

    /**
     * The alarm keys use camelCase strings that differ from their constant names. For example,
     * ALARM_EN is stored as "alarmEnable" and ALARM_O2_VALUE as "alarmSpo2Value".
     */
    public static final String ALARM_TRIGGER = "alarmTrigger";

    public static final String ALARM_EN = "alarmEnable";
    public static final String ALARM_O2_VALUE = "alarmSpo2Value";

    public static final String ALARM_O2_DURATION = "alarmSpo2Duration";

    /**
     * Keep this spelling; the stored key is "IS_CELCIUS".
     */
    public static final String IS_CELCIUS = "IS_CELCIUS";
    public static final String Flag_FileUpdate_ = "Flag_FileUpdate_";
    /**
     * This is a mutable process-wide flag, not a key. It is false each time the class loads and is
     * not persisted by this class.
     */
    public static boolean isLogInSync = false;
}

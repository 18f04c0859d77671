package com.cyrobex.tdlink.o2.constant;

/**
 * Groups the enums used across the app. Several carry explicit values that differ from their
 * ordinals.
 */
public class TDLinkEnum {

    /**
     * Glucose unit type.
     */
    public enum GlucoseUnit {
        /**
         * mg/dL
         */
        mgdL,

        /**
         * mmol/L
         */
        mmolL
    }

    /**
     * time-slot type.
     */
    public enum GlucoseTimeSlot {
        /**
         * AC
         */
        AC(1),

        /**
         * PC
         */
        PC(2),

        /**
         * AM
         */
        AM(3),

        /**
         * PM
         */
        PM(4),

        /**
         * All
         */
        ALL(5);

        /**
         * Codes run from 1 to 5, so each equals ordinal() + 1. For example, AC has ordinal 0 and
         * value 1. Use getValue(), not ordinal(), where a code is expected.
         */
        private final int mValue;
        GlucoseTimeSlot(int value){
            this.mValue = value;
        }

        public int getValue(){
            return  mValue;
        }
    }

    /**
     * Measure slot type.
     */
    public enum MeasureSlot {
        /**
         * Codes run from 1 (Morning) to 9 (Midnight), each equal to ordinal() + 1. Inserting a
         * constant in the middle leaves the existing codes unchanged, because they are given
         * explicitly.
         */
        Morning(1),

        BeforeBreakfast(2),

        AfterBreakfast(3),

        BeforeLaunch(4),

        AfterLaunch(5),

        BeforeDinner(6),

        AfterDinner(7),

        BedTime(8),

        Midnight(9);

        private final int mValue;
        MeasureSlot(int value){
            this.mValue = value;
        }

        public int getValue(){
            return  mValue;
        }
    }

    /**
     * TargetSetting type.
     */
    public enum TargetSettingType {
        /**
         * Glucose target setting
         */
        BG,

        /**
         * Pressure target setting
         */
        BP,

        /**
         * Weight target setting
         */
        Weight
    }

    /**
     * Slot type.
     */
    public enum SlotType {
        /**
         * This enum has no explicit codes. Only its name and ordinal exist, so reordering changes
         * ordinal().
         */
        All,

        Gen,

        AC,

        PC
    }

    /**
     * Pressure unit type.
     */
    public enum PressureUnit {
        /**
         * mmHg
         */
        mmHg,

        /**
         * Kpa
         */
        Kpa
    }

    /**
     * Temperature unit type.
     */
    public enum TemperatureUnit {
        /**
         * Celsius
         */
        Celsius,

        /**
         * Fahrenheit
         */
        Fahrenheit
    }

    /**
     * Weight unit type.
     */
    public enum WeightUnit {
        /**
         * kg
         */
        kg,

        /**
         * lb
         */
        lb
    }

    /**
     * Time Period Unit enum class.
     * The value show last period time
     */
    public enum ExportTimePeroid {
        /**
         * Show all time
         */
        ALL(0),
        /**
         * Show the records of recent 7days
         */
        SEVENDays(7),
        /**
         * Show the records of recent 14days
         */
        FOURTEENDays(14),
        /**
         * Show the records of recent 30days
         */
        THIRTYDays(30),
        /**
         * Show the records of recent 90days
         */
        NINETYDays(90);

        /**
         * Not final. Enum constants are single shared instances, so setValue changes the day count
         * for every user of that constant until the process ends.
         */
        private int mValue;
        ExportTimePeroid(int value){
            this.mValue = value;
        }

        /**
         * ALL returns 0, which stands for "all time" rather than a zero-day window. Other
         * constants return the day count, for example 7 for SEVENDays.
         */
        public int getValue(){
            return  mValue;
        }

        /**
         * Changes the shared constant itself, not a copy. Later getValue() calls anywhere see the
         * new number.
         */
        public void setValue(int value){
            this.mValue=value;
        }
    }

    /**
     * Holds only 7, 14 and 30. There is no "all" entry like ExportTimePeroid.ALL.
     */
    public enum ScaleDay {
        /**
         * Show the records of recent 7days
         */
        Seven(7),
        /**
         * Show the records of recent 14days
         */
        Foruteen(14),
        /**
         * Show the records of recent 30days
         */
        Thirdty(30);

        private final  int mValue;
        ScaleDay(int value){
            this.mValue=value;
        }

        public int getValue(){
            return  mValue;
        }
    }

    /**
     * Text alignment enum class.
     */
    public enum Alignment {
        /**
         * No explicit codes; only the name and ordinal exist.
         */
        Left,

        Center,

        Right
    }

    /**
     * Pressure type enum class.
     */
    public enum PressureType {
        /**
         * The trailing comma after Pulse is legal Java and adds no constant.
         */
        Sys,

        Dia,

        Pulse,

    }


    /**
     * Leave page state enum class.
     */
    public enum LeavePageState {
        /**
         * Back
         */
        Back,

        /**
         * Tab
         */
        Tab,

        /**
         * Init
         */
        Init,
    }

    /**
     * MeasurementMode enum class.
     */
    public enum MeasurementMode {
        /**
         * debug mode
         */
        DEBUG_MODE,
        /**
         * wave mode
         */
        WAVE_MODE,
        /**
         * sleep mode
         */
        SLEEP_MODE,
        /**
         * engineer mode
         */
        ENGINEER_MODE,
        /**
         * HRV mode
         */
        HRV_MODE,
        /**
         * BHRV mode
         */
        BHRV_MODE,
    }

    /**
     * EatTime enum class.
     */
    public enum EatTime {
        /**
         * half hour
         */
        HalfHour(0.5f),

        /**
         * oneHour
         */
        OneHour(1),

        /**
         * Twohour
         */
        TwoHours(2);

        /**
         * Stored in hours as a float. To get minutes, multiply by 60: HalfHour gives 0.5 × 60 =
         * 30, and TwoHours gives 2 × 60 = 120.
         */
        private final  float mValue;
        EatTime(float value){
            this.mValue=value;
        }

        public float getValue(){
            return  mValue;
        }
    }

    /**
     * ImportStatus enum class.
     */
    public enum ImportStatus {
        /**
         * Import has been success
         */
        ImportSuccess,

        /**
         * No need to import
         */
        NoNeedImport,

        /**
         * import fail
         */
        ImportFail,
    }

    /**
     * UploadStatus enum class.
     */
    public enum UploadStatusEnum {
        /**
         * successful
         */
        Successful("200"),

        /**
         *  diary successful
         */
        DiarySuccessful("2000"),

        /**
         *  no mapping account
         */
        NoMappingAccount("2002"),
        /**
         *   already exist record
         */
        AlreadyExistRecord("2003"),
        /**

         *   measure date format invaild
         */
        MeasureDateFormatInvaild("2004"),
        /**

         *   record context format error
         */
        RecordContentFormatError("400"),

        /**
         *   record context fail
         */
        RecordContentFail("4001"),

        /**
         *   datatype invaild
         */
        DataTypeInvaild("4004"),

        /**
         *   Parsing content fail
         */
        ParsingContentFail("4005"),

        /**
         *   params empty
         */
        ParamsEmpty("4006"),

        /**
         *   parameter lack error
         */
        NeedParams("4007"),

        /**
         *   Decryption fail
         */
        DecryptionFail("4008"),

        /**
         *   Other error
         */
        OtherError("4010"),

        /**
         *   Server fail
         */
        ServerFail("500");

        /**
         * Codes are strings of three or four digits. Compare the whole string with equals. A
         * prefix check would confuse "4001" (RecordContentFail) with "400"
         * (RecordContentFormatError).
         */
        private final  String mValue;
        UploadStatusEnum(String value){
            this.mValue=value;
        }

        public String getValue(){
            return  mValue;
        }
    }

    /**
     * No codes are attached. NoError is an ordinary constant, so the absence of an error is a
     * value of this enum, not null.
     */
    public enum UploadParamErrorCode {
        UnknownURL,

        InvalidURL,

        NoError,

        NoInternet,

        NoUploadRecord
    }
}

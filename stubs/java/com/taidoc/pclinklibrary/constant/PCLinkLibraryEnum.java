// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.constant;

public class PCLinkLibraryEnum {

    /**
     * Codes as the app stores them (MedicalRecord.setValueState): 0 normal, 1 high, 2 low, -1 invalid.
     */
    public enum ValueState {
        Normal(0), High(1), Low(2), Invalid(-1);

        private final int mValue;

        ValueState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The app compares these with the stored m_type of a record. SpO2 records are stored as 7, so
     * neither value may be 7; the numbers are this stand-in's own.
     */
    public enum MeasurementType {
        BG(1), HEMATOCRIT(10);

        private final int mValue;

        MeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * In the order of the slot numbers 0..3 that MedicalRecordUtils.getBloodGlucoseType maps.
     */
    public enum BloodGlucoseType {
        General, AC, PC, QC
    }

    /**
     * Irregular heart beat codes from a blood pressure reading; 0 is normal.
     */
    public enum IHB {
        Normal(0), IHB(1), Tachycardia_or_Bradycardia(2), Varied_Heart_Rate(3), Atrail_Fibrillation(4);

        private final int mValue;

        IHB(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}

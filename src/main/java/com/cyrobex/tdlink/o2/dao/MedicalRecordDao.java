/*
 * Reads and writes rows of the medical_record table through the query, insert, update and delete
 * helpers of AbstractDao. Each cursor row becomes a MedicalRecord, or for upload a positional
 * Object[]. Every query filters on the isdemo column, so one result never mixes demo and real
 * rows, and most queries also drop rows whose value_4 or type1 equals 3. Demo reads by type or id
 * share historyMomoryMedicalRecords: an unfiltered demo query fills it, and later demo lookups are
 * answered from it while it is non-empty. Upload queries pick rows whose rec_status or rec_status2
 * is not 1, and setUploadRecords then folds each hematocrit row into the BG row before it.
 */
package com.cyrobex.tdlink.o2.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each read method maps cursor columns by name through getColumnIndexOrThrow, so every name it
 * asks for must also be listed in setAllMedicalRecordColumns or setUploadRecordColumns; a missing
 * one throws IllegalArgumentException while the rows are read.
 */
public class MedicalRecordDao extends AbstractDao {
	/**
	 * Holds a copy of every valid demo record, as read by a demo findMedicalRecordByMeasureType
	 * query with no type or value_2 filter, and is read back only by the demo lookups. The delete
	 * methods do not touch it.
	 */
	public List<MedicalRecord> historyMomoryMedicalRecords = new
			ArrayList<MedicalRecord>();
	private MedicalRecord tmpHostoryMedicalRecord = new MedicalRecord();

	public MedicalRecordDao(SQLiteDatabase mDb) {
		// Hands the database and the table name medical_record to AbstractDao; the insert, update
		// and delete calls below pass only column maps and never a table name.
		super(mDb, "medical_record");
	}

	/**
	 * Same as the four-argument form with both date bounds null, so only the demo flag, the type
	 * and the validity filters apply; the list holds at most the single newest valid record.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType,boolean isdemo) {
		return findLastestMedicalRecordByMeasureType(mType, null, null,isdemo);
	}

	/**
	 * Builds the SQL with one ? for each filter that is present and appends the matching argument
	 * in the same order, so selectionArgs stays aligned with the placeholders. LIMIT 1 after ORDER
	 * BY m_datetime DESC makes the result either empty or one element long.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType, String startDate, String endDate, boolean isdemo) {
		List<String> selectionArgs = new ArrayList<String>();
		String columns = convertColumns(setAllMedicalRecordColumns());
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + columns);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");

		// add is demo parameter
		sql.append(" AND isdemo = ? ");
		// The demo flag is always the first placeholder, so selectionArgs is never empty; it is
		// bound as the string 1 or 0.
		selectionArgs.add(isdemo ? "1" : "0");

		// set query condition
		if (!TextUtils.isEmpty(mType)) {
			// A null or empty mType adds no condition, so records of every type compete for the
			// newest slot.
			sql.append(" AND m_type = ? ");
			selectionArgs.add(mType);
		}

		// get records from min date
		if (!TextUtils.isEmpty(startDate)) {
			// Both bounds are inclusive, and a null or empty startDate or endDate leaves that side
			// of the range open.
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDate);
		}

		// get records to max date
		if (!TextUtils.isEmpty(endDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDate);
		}

		// filter out the invalid records
		sql.append(" AND value_4 != 3 ");
		sql.append(" AND type1 != 3 ");

		// order by measure date time descending, only the latest one
		sql.append(" ORDER BY m_datetime DESC ");
		sql.append(" LIMIT 1 ");

		// The args list follows the order the conditions were appended; with mType, startDate and
		// endDate all set it is the demo flag, then mType, then startDate, then endDate.
		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// get the records
		List<MedicalRecord> records = new ArrayList<MedicalRecord>();
		// This mapping is repeated in every read method that returns MedicalRecord objects, so a
		// new column has to be added to setAllMedicalRecordColumns and to each of those loops.
		while (cursor.moveToNext()) {
			MedicalRecord record = new MedicalRecord();
			record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			record.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			record.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			record.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			// Low and high are copies of value_6 and value_7; insertMedicalRecord writes low and
			// high back into those same columns, so a record read and then inserted keeps them.
			record.setLow(record.getValue6());
			record.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			record.setHigh(record.getValue7());
			record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			// value_8 also becomes the value state, the inverse of insertMedicalRecord, which
			// stores the state's value in value_8.
			record.setValueState((int) record.getValue8());
			record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			record.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			record.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			record.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			records.add(record);
		}

		// close the cursor
		cursor.close();

		// The list and its records are new on every call; this method neither reads nor fills the
		// in-memory list.
		return records;
	}

	@Override
	public String toString() {
		// Prints the whole cached list, so the text grows with the number of cached demo records.
		return "MedicalRecordDao{" +
				"historyMomoryMedicalRecords=" + historyMomoryMedicalRecords +
				", tmpHostoryMedicalRecord=" + tmpHostoryMedicalRecord +
				'}';
	}

	/**
	 * find medical records by measurement type; demo records are served from the in-memory cache when filled
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(String mType, boolean isdemo,int isSystem) {
		// A new list is returned on both paths, but on the cached path it holds the cached
		// MedicalRecord objects themselves, so changing one of them changes the cached entry too.
		List<MedicalRecord> records =new ArrayList<MedicalRecord>();

		// Demo queries are answered from the in-memory list whenever it is non-empty. It holds
		// every valid demo record, filtered here by value_2 and type as the database path does.
		if(isdemo&&historyMomoryMedicalRecords.size()!=0) {
			for (int i = 0; i < historyMomoryMedicalRecords.size(); i++) {
				// A negative isSystem turns the value_2 filter off. value_2 is a double compared
				// with the int isSystem, so a stored 1.0 matches an isSystem of 1 and a stored 0.0
				// is skipped.
				if (isSystem >= 0 && historyMomoryMedicalRecords.get(i).getValue2() != isSystem) {
					continue;
				}
				// On the cached path a non-empty mType must be a numeric string. A non-numeric
				// one throws NumberFormatException. A null or empty mType means no type filter,
				// as on the database path.
				if(!TextUtils.isEmpty(mType)) {
					if(historyMomoryMedicalRecords.get(i).getMeasurementType()==Integer.parseInt(mType)) {
						records.add(historyMomoryMedicalRecords.get(i));
					}
				} else {
					records.add(historyMomoryMedicalRecords.get(i));
				}
			}
		} else {
			List<String> selectionArgs = new ArrayList<String>();
			String columns = convertColumns(setAllMedicalRecordColumns());
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT " + columns);
			sql.append(" FROM medical_record");
			sql.append(" WHERE 1 = 1 ");

			// add is demo parameter
			sql.append(" AND isdemo = ? ");
			selectionArgs.add(isdemo ? "1" : "0");

			// add measurement type parameter
			if (!TextUtils.isEmpty(mType)) {
				sql.append(" AND m_type = ? ");
				selectionArgs.add(mType);
			}

			// filter out the invalid records
			sql.append(" AND value_4 != 3 ");
			sql.append(" AND type1 != 3 ");

			// filter by value_2 when a non-negative value is given
			if (isSystem >= 0) {
				// isSystem is an int, so it is appended as digits rather than bound as an
				// argument; for example an isSystem of 0 adds AND value_2 = 0 and leaves
				// selectionArgs unchanged.
				sql.append(" AND value_2 = " + isSystem);
			}

			// order by id descending
			sql.append(" ORDER BY _id DESC ");

			// Rows come back ordered by _id, highest first; the cache keeps that order and the
			// cached loop keeps it too, so both paths return matching rows in the same order.
			Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

			// get the records
			while (cursor.moveToNext()) {
				MedicalRecord record = new MedicalRecord();
				record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				record.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
				record.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
				record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
				record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
				record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
				record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
				record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
				record.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
				record.setLow(record.getValue6());
				record.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
				record.setHigh(record.getValue7());
				record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
				record.setValueState((int) record.getValue8());
				record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
				record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
				record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
				record.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
				record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
				record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
				record.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
				record.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
				record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
				record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
				record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
				record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
				record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
				records.add(record);
			}

			// close the cursor
			cursor.close();
			// Only a demo query with no type or value_2 filter fills the cache, so it holds every
			// row the cached path may be asked for. It keeps a copy: the list returned is the
			// caller's own, and a list returned earlier is left as it was.
			if (isdemo && TextUtils.isEmpty(mType) && isSystem < 0) {
				historyMomoryMedicalRecords = new ArrayList<MedicalRecord>(records);
			}
		}

		return records;
	}

	/**
	 * find medical record by id and demo flag
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(String id, boolean isdemo) {
		// Stays null, and null is returned, when neither the cache nor the database has a row for
		// this id and demo flag.
		MedicalRecord record = null;
		// When isdemo is true and the cache is filled, a non-numeric id throws
		// NumberFormatException in Integer.valueOf. A record not in the cache, such as an invalid
		// one, is read from the database.
		if(isdemo&&historyMomoryMedicalRecords.size()!=0&&!TextUtils.isEmpty(id)) {
			for (int i = 0; i < historyMomoryMedicalRecords.size(); i++) {
				// The first match ends the scan, and the cached object itself is returned rather
				// than a copy.
				if (historyMomoryMedicalRecords.get(i).getId()==Integer.valueOf(id)){
					record = historyMomoryMedicalRecords.get(i);
					break;
				}
			}
		}
		// The database is read when the lookup is not for demo data, when the cache is empty, or
		// when no cached id matched. The last case covers rows the cache never holds, such as ones
		// with value_4 or type1 equal to 3, since this query has no validity filter.
		if (record == null) {
			List<String> selectionArgs = new ArrayList<String>();
			String columns = convertColumns(setAllMedicalRecordColumns());
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT " + columns);
			sql.append(" FROM medical_record");
			sql.append(" WHERE 1 = 1 ");

			// add is demo parameter
			sql.append(" AND isdemo = ? ");
			selectionArgs.add(isdemo ? "1" : "0");

			// add id parameter
			if (!TextUtils.isEmpty(id)) {
				// With an empty id there is no _id condition and no ORDER BY, so the first row the
				// query yields for that demo flag is the one returned.
				sql.append(" AND _id = ? ");
				selectionArgs.add(id);
			}

			Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

			// get the records
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				record = new MedicalRecord();
				record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				record.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
				record.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
				record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
				record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
				record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
				record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
				record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
				record.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
				record.setLow(record.getValue6());
				record.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
				record.setHigh(record.getValue7());
				record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
				record.setValueState((int) record.getValue8());
				record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
				record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
				record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
				record.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
				record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
				record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
				record.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
				record.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
				record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
				record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
				record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
				record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
				record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			}

			// close the cursor
			cursor.close();

		}
		return record;
	}

	/**
	 * showSameDay picks the order: false sorts by _id, highest first, and true sorts by
	 * m_datetime, newest first, so a record with an early timestamp but a high _id moves down the
	 * list.
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String mType, String startDateTime, String endDateTime, boolean isdemo, boolean showSameDay) {
		List<String> selectionArgs = new ArrayList<String>();
		String columns = convertColumns(setAllMedicalRecordColumns());
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + columns);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");

		// add is demo parameter
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isdemo ? "1" : "0");

		// add measurement type parameter
		if (!TextUtils.isEmpty(mType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(mType);
		}

		// get records from min date
		if (!TextUtils.isEmpty(startDateTime)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		// get records to max date
		if (!TextUtils.isEmpty(endDateTime)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		// filter out the invalid records
		sql.append(" AND value_4 != 3 ");
		sql.append(" AND type1 != 3 ");

		// order by id or measure date time descending
		if(!showSameDay) {
			sql.append(" ORDER BY _id DESC ");
		} else {
			sql.append(" ORDER BY m_datetime DESC ");
		}

		// With no type and no bounds, the args hold only the demo flag and the result is every
		// valid row for that flag.
		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// get the records
		List<MedicalRecord> records = new ArrayList<MedicalRecord>();
		while (cursor.moveToNext()) {
			MedicalRecord record = new MedicalRecord();
			record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			record.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			record.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			record.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			record.setLow(record.getValue6());
			record.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			record.setHigh(record.getValue7());
			record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			record.setValueState((int) record.getValue8());
			record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			record.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			record.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			record.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			records.add(record);
		}

		// close the cursor
		cursor.close();

		return records;
	}

    /**
     * find medical records by measurement type, start date/time and end date/time, ordered by date
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String mType, String startDateTime, String endDateTime, boolean isdemo) {
        List<String> selectionArgs = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM medical_record");
        sql.append(" WHERE 1 = 1 ");

        // add is demo parameter
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isdemo ? "1" : "0");

        // add measurement type parameter
        if (!TextUtils.isEmpty(mType)) {
            sql.append(" AND m_type = ? ");
            selectionArgs.add(mType);
        }

        // get records from min date
        if (!TextUtils.isEmpty(startDateTime)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(startDateTime);
        }

        // get records to max date
        if (!TextUtils.isEmpty(endDateTime)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(endDateTime);
        }

		// filter out the invalid records
		sql.append(" AND value_4 != 3 ");
		sql.append(" AND type1 != 3 ");

        // order by measure date time, then id, descending
        sql.append(" ORDER BY m_datetime DESC ");
        // _id breaks ties between rows with the same m_datetime, so readings with equal timestamps
        // come out in a fixed order, higher _id first.
        sql.append(" ,_id DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        // get the records
        List<MedicalRecord> records = new ArrayList<MedicalRecord>();
        while (cursor.moveToNext()) {
            MedicalRecord record = new MedicalRecord();
            record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            record.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            record.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            record.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            record.setLow(record.getValue6());
            record.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            record.setHigh(record.getValue7());
            record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            record.setValueState((int) record.getValue8());
            record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            record.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            record.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            record.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            records.add(record);
        }

        // close the cursor
        cursor.close();

        return records;
    }

	/**
	 * Applies the same conditions as findMedicalRecordByMTypeAndStartDateAndEndDate, so for the
	 * same arguments the count equals the size of that method's list.
	 */
	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String mType, String startDateTime, String endDateTime, boolean isdemo) {
		List<String> selectionArgs = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");

		// add is demo parameter
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isdemo ? "1" : "0");

		// add measurement type parameter
		if (!TextUtils.isEmpty(mType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(mType);
		}

		// get records from min date
		if (!TextUtils.isEmpty(startDateTime)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		// get records to max date
		if (!TextUtils.isEmpty(endDateTime)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		// filter out the invalid records
		sql.append(" AND value_4 != 3 ");
		sql.append(" AND type1 != 3 ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// get the count of records
		cursor.moveToFirst();
		// COUNT(*) without GROUP BY always yields exactly one row, holding 0 when nothing matches,
		// so the cursor has a row to read after moveToFirst.
		int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));

		// close the cursor
		cursor.close();

		return count;
	}

	/**
	 * Joins each record to the meter profile table of the same demo flag to add device_type and
	 * device_id, keeps valid rows whose rec_status is not 1, and hands the cursor to
	 * setUploadRecords.
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isdemo) {
		List<String> selectionArgs = new ArrayList<String>();
		String columns = convertColumns(setUploadRecordColumns(isdemo));
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + columns);
		sql.append(" FROM medical_record");
		// The join table is chosen by the demo flag and written into the SQL text; the ON clause
		// must name that same table, as the second ternary does.
		sql.append(" LEFT JOIN " + (isdemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = " + (isdemo ? "demo_meter_profile" : "meter_profile") + "." + "_id");
		sql.append(" WHERE 1 = 1 ");

		// add is demo parameter
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isdemo ? "1" : "0");

		// filter out the invalid records
		sql.append(" AND value_4 != 3 ");
		sql.append(" AND type1 != 3 ");

		// updateMedicalRecordRecStatus with an int id sets rec_status to 1, which drops that row
		// from this query on the next call.
		sql.append(" AND medical_record.rec_status != 1 ");

		// order by id descending
		sql.append(" ORDER BY medical_record._id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// setUploadRecords reads and closes the cursor, so the cursor must not be used after this
		// call.
		return setUploadRecords(cursor);
	}

	/**
	 * find medical records whose rec_status2 is not 1
	 *
	 * @param isdemo
	 * @return
	 */
	public List<Object[]> findNotUploadedSHealthMedicalRecord(boolean isdemo) {
		// Unlike findNotUploadedMedicalRecord, this query has no value_4 or type1 filter, so rows
		// with either equal to 3 are included; only rec_status2 decides.
		List<String> selectionArgs = new ArrayList<String>();
		String columns = convertColumns(setUploadRecordColumns(isdemo));
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + columns);
		sql.append(" FROM medical_record");
		sql.append(" LEFT JOIN " + (isdemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = " + (isdemo ? "demo_meter_profile" : "meter_profile") + "." + "_id");
		sql.append(" WHERE 1 = 1 ");

		// add is demo parameter
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isdemo ? "1" : "0");

		// updateSHealthMedicalRecordRecStatus sets rec_status2 to 1 and so takes a row out of this
		// result; rec_status plays no part here.
		sql.append(" AND medical_record.rec_status2 != 1 ");

		// order by id descending, so a hematocrit row follows the BG row it goes with
		sql.append(" ORDER BY medical_record._id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		return setUploadRecords(cursor);
	}

	/**
	 * value_8 is stored from the value state, 0 (Normal) when none is set.
	 */
	public void insertMedicalRecord(MedicalRecord record) {
		// Puts one entry for each column listed in setAllMedicalRecordColumns except _id, which is
		// never set here.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("m_type", record.getMeasurementType());
		values.put("m_datetime", record.getMeasureDateTime());
		values.put("value_1", record.getValue1());
		values.put("value_2", record.getValue2());
		values.put("value_3", record.getValue3());
		values.put("value_4", record.getValue4());
		values.put("value_5", record.getValue5());
		// value_6 and value_7 are filled from low and high rather than from getValue6 and
		// getValue7, mirroring the read side, which copies those columns into low and high.
		values.put("value_6", record.getLow());
		values.put("value_7", record.getHigh());
		values.put("value_8", record.getValueState() == null ? 0 : record.getValueState().getValue());
		values.put("measure_slot", record.getMeasureSlot());
		values.put("meter_profile_id", record.getMeterProfileId());
		values.put("raw_data", record.getRawData());
		values.put("rec_status", record.getRecStatus());
		values.put("rec_status2", record.getRecStatus2());
		values.put("data_sys_id", record.getDataSysId());
		values.put("gid", record.getGId());
		values.put("pid", record.getPId());
		values.put("isdemo", record.getIsDemo());
		values.put("extension_id", record.getExtensionId());
		values.put("content", record.getContent());
		values.put("type1", record.getType1());
		values.put("type2", record.getType2());
		insert(values);
	}

	/**
	 * All inserts run in one transaction. If any insertMedicalRecord throws,
	 * setTransactionSuccessful is skipped and endTransaction in the finally block rolls back every
	 * row of the batch; an empty list commits nothing.
	 */
	public void insertMedicalRecords(List<MedicalRecord> records) {
		try {
			mDb.beginTransaction();
			for (MedicalRecord record : records) {
				insertMedicalRecord(record);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Marks one row with rec_status 1 and stores the three ids given. There is no demo flag in the
	 * where clause, so _id alone picks the row.
	 */
	public void updateMedicalRecordRecStatus(int id, String dataSysId, String gid, String pid) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("rec_status", 1);
		values.put("data_sys_id", dataSysId);
		values.put("gid", gid);
		values.put("pid", pid);

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(id));

		update(values, whereClause);
	}

	/**
	 * Sets only rec_status2 to 1 for this _id and leaves rec_status and every other column as it
	 * was.
	 */
	public void updateSHealthMedicalRecordRecStatus(int id) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("rec_status2", 1);

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(id));

		update(values, whereClause);
	}

	/**
	 * Copies both status flags from the record, so it can set them to any value; a value other
	 * than 1 puts the row back into the matching upload query. The demo flag is passed as a second
	 * condition beside _id.
	 */
	public void updateMedicalRecordRecStatus(MedicalRecord record, boolean isdemo) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("rec_status", record.getRecStatus());
		values.put("rec_status2", record.getRecStatus2());

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(record.getId()));
		whereClause.put("isdemo", isdemo ? "1" : "0" );
		update(values, whereClause);
	}


	/**
	 * Writes only content; apart from the id, the other fields on the record are ignored.
	 */
	public void updateMedicalRecordContent(MedicalRecord record, boolean isdemo) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("content", record.getContent());

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(record.getId()));
		whereClause.put("isdemo", isdemo ? "1" : "0" );
		update(values, whereClause);
	}

	/**
	 * Writes value_3 together with both status flags taken from the record. A status other than 1
	 * there returns the row to the matching upload query.
	 */
	public void updateMedicalRecordValue3(MedicalRecord record) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("value_3", record.getValue3());
		values.put("rec_status", record.getRecStatus());
		values.put("rec_status2", record.getRecStatus2());

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(record.getId()));

		update(values, whereClause);
	}
	/**
	 * Sets value_2 to 1 whatever the record holds; only the record's id is used. The row then
	 * matches findMedicalRecordByMeasureType when isSystem is 1.
	 */
	public void updateMedicalRecordValue2(MedicalRecord record) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("value_2", 1);

		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("_id", String.valueOf(record.getId()));

		update(values, whereClause);
	}

	/**
	 * device_type and device_id come from the joined profile table; every other column is
	 * qualified with medical_record, because _id exists in both tables. raw_data,
	 * meter_profile_id, isdemo and type1 are not selected.
	 */
	private List<String> setUploadRecordColumns(boolean isdemo) {
		List<String> columns = new ArrayList<String>();
		columns.add("medical_record._id");
		columns.add("medical_record.m_type");
		columns.add("medical_record.m_datetime");
		columns.add("medical_record.value_1");
		columns.add("medical_record.value_2");
		columns.add("medical_record.value_3");
		columns.add("medical_record.value_4");
		columns.add("medical_record.value_5");
		columns.add("medical_record.measure_slot");
		columns.add((isdemo ? "demo_meter_profile" : "meter_profile") + "." + "device_type");
		columns.add((isdemo ? "demo_meter_profile" : "meter_profile") + "." + "device_id");
		columns.add("medical_record.rec_status");
		columns.add("medical_record.rec_status2");
		columns.add("medical_record.data_sys_id");
		columns.add("medical_record.gid");
		columns.add("medical_record.pid");
		columns.add("medical_record.extension_id");
		columns.add("medical_record.content");
		columns.add("medical_record.value_6");
		columns.add("medical_record.value_7");
		columns.add("medical_record.value_8");
		columns.add("medical_record.type2");
		return columns;
	}

	/**
	 * This order only sets the SELECT column order; each read loop looks a column up by name, so
	 * reordering the list moves no data.
	 */
	private List<String> setAllMedicalRecordColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("m_type");
		columns.add("m_datetime");
		columns.add("value_1");
		columns.add("value_2");
		columns.add("value_3");
		columns.add("value_4");
		columns.add("value_5");
		columns.add("value_6");
		columns.add("value_7");
		columns.add("value_8");
		columns.add("measure_slot");
		columns.add("meter_profile_id");
		columns.add("raw_data");
		columns.add("rec_status");
		columns.add("rec_status2");
		columns.add("data_sys_id");
		columns.add("gid");
		columns.add("pid");
		columns.add("isdemo");
		columns.add("extension_id");
		columns.add("content");
		columns.add("type1");
		columns.add("type2");
		return columns;
	}

	/**
	 * Each array has 22 slots in this fixed order: 0 _id, 1 m_type, 2 m_datetime, 3 value_1, 4
	 * value_2, 5 value_3, 6 value_4, 7 value_5, 8 measure_slot, 9 device_type, 10 device_id, 11
	 * rec_status, 12 rec_status2, 13 data_sys_id, 14 gid, 15 pid, 16 extension_id, 17 content, 18
	 * value_6, 19 value_7, 20 value_8, 21 type2. The indexes used in the merge below depend on
	 * this order.
	 */
	private List<Object[]> setUploadRecords(Cursor cursor) {
		List<Object[]> records = new ArrayList<Object[]>();
		while (cursor.moveToNext()) {
			// device_type and device_id come from the LEFT JOIN and are null when no profile row
			// matches meter_profile_id.
			records.add(new Object[] { cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
					cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
					cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
					cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
					cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
					cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")),
					cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("gid")),
					cursor.getString(cursor.getColumnIndexOrThrow("pid")),
					cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("content")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_8")),
					cursor.getInt(cursor.getColumnIndexOrThrow("type2"))
			});
		}

		// The cursor is fully read before the merge pass starts, so the merge works only on the
		// in-memory list.
		cursor.close();

		// remove hematocrit records, copying a valid hematocrit value into the preceding BG record
		for (int i = 0; i < records.size(); i++) {
			Object[] row = records.get(i);
			// row[1] is m_type. Every hematocrit row is removed from the list, whatever comes
			// before it; the branches below differ only in what is copied first.
			if (Integer.valueOf(row[1].toString())==PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue()) {
				if(i-1 < 0) {
					// A hematocrit row at index 0 has nothing before it: i drops to -1, index 0 is
					// removed, and the loop's i++ brings i back to 0, the row that has just moved
					// into that place.
					--i;
					records.remove(i+1);
				} else {
					// Which row counts as "preceding" depends on the caller's ORDER BY.
					// findNotUploadedMedicalRecord and findNotUploadedSHealthMedicalRecord both
					// sort by _id descending.
					Object[] previousRow = records.get(i-1);
					// Only a BG row directly before the hematocrit row receives its value; a row
					// of any other type before it is left alone, and the hematocrit row is simply
					// dropped.
					if (Integer.valueOf(previousRow[1].toString())==PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
						if (previousRow!=null) {
							// row[20] is the hematocrit's value_8. When that is not the Invalid
							// state, value_1 from row[3] is cut to an int and written into the BG
							// row's value_5 slot, row[7]; for example a value_1 of 42.7 stores 42.
							if (Float.valueOf(row[20].toString()).intValue()!= PCLinkLibraryEnum.ValueState.Invalid.getValue()) {
								previousRow[7] = Float.valueOf(row[3].toString()).intValue();
								records.set(i-1,previousRow);
							} else {
								// An Invalid hematocrit sets the BG row's value_5 slot to 0. The
								// array is the same object that is already in the list, so the
								// change shows there without a set call.
								previousRow[7] = 0;
							}
						}
						// Trace with the list [BG _id 12, hematocrit _id 11]: at i 1 the BG row
						// takes the value, i becomes 0, index 1 is removed, and i++ makes i 1,
						// which ends the loop over the one-row list.
						--i;
						records.remove(i+1);
					} else {
						// Decrementing before the removal keeps the loop from skipping the row
						// that slides into place. With two hematocrit rows in a row, both are
						// removed, and the second is compared with the row that came before the
						// first.
						--i;
						records.remove(i+1);
					}
				}
			}
		}

		return records;
	}

	/**
	 * Removes only rows whose isdemo is 1; real rows are left in place.
	 */
	public void deleteAllDemoRecord() {
		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("isdemo", "1");

		delete(whereClause);
	}

	/**
	 * With isdemo true this deletes the same rows as deleteAllDemoRecord. The cached list may
	 * still return the deleted demo rows.
	 */
	public void deleteAllRecord(boolean isdemo) {
		Map<String, String> whereClause = new HashMap<String, String>();
		whereClause.put("isdemo", isdemo ? "1" : "0");
		delete(whereClause);
	}
}

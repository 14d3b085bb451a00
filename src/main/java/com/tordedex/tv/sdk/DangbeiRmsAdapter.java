/*
 * Layers a key/value scheme on the record store: each record holds a UTF search key followed by a
 * payload, written and read with DataOutputStream and DataInputStream. A shared instance bound to
 * a fixed store name comes from getInstance. Each accessor opens the store, performs one operation
 * and closes it again, so config is rewritten after every call. Lookups go by the integer id; the
 * stored key is only skipped on reads, or compared by matches against searchKey.
 */
package com.tordedex.tv.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class DangbeiRmsAdapter
{
	private DangbeiRecordStore db;
	private String dbName;
	/**
	 * Last key passed to any put or get; matches compares a record's leading UTF string against
	 * it.
	 */
	private String searchKey = null;
	private static DangbeiRmsAdapter rms = new DangbeiRmsAdapter("DangbeiSdkOrders");
	/**
	 * True between a successful openDB and closeDB; the private helpers use it to avoid a double
	 * open or closing a store that never opened.
	 */
	private boolean stateOpen = false;

	public DangbeiRmsAdapter(String name)
	{
		dbName = name;
	}

	public static DangbeiRmsAdapter getInstance()
	{
		return rms;
	}

	private void openDb()
	{
		if ((dbName != null) && (!stateOpen)) openDB();
	}

	private void closeDb()
	{
		if (stateOpen) closeDB();
	}

	/**
	 * Creates the store when missing. Any exception, for example when TVSDKClient.rmsActivity is
	 * unset, is swallowed and leaves stateOpen false and db unchanged.
	 */
	public void openDB()
	{
		try {
			db = DangbeiRecordStore.openRecordStore(dbName, true);
			stateOpen = true;
		} catch (Exception e) {
		}
	}

	public void closeDB()
	{
		try {
			db.closeRecordStore();
			stateOpen = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns -1 when the store call throws.
	 */
	public int getNumRecords()
	{
		int result = -1;
		openDb();
		try {
			result = db.getNumRecords();
		} catch (Exception e) {
		}
		closeDb();
		return result;
	}

	public int getUsedSize()
	{
		int result = -1;
		openDb();
		try {
			result = db.getSize();
		} catch (Exception e) {
		}
		closeDb();
		return result;
	}

	public int getSizeAvailable()
	{
		int result = -1;
		openDb();
		closeDb();
		return result;
	}

	/**
	 * Does not open the store, so it returns null until an earlier open has set db.
	 */
	public String getDbName()
	{
		String result = null;
		try {
			result = db.getName();
		} catch (Exception e) {
		}
		return result;
	}

	public static String[] getAllDbNames()
	{
		return DangbeiRecordStore.listRecordStores();
	}

	public static void deleteDB(String dbName)
	{
		try {
			DangbeiRecordStore.deleteRecordStore(dbName);
		} catch (Exception e) {
		}
	}

	/**
	 * Record layout is writeUTF(key) then writeUTF(obj). An id whose file is missing or empty is
	 * added, otherwise overwritten. The null checks come before the try, so their exceptions reach
	 * the caller without closeDb running.
	 */
	public void put(String searchKey, String obj, int id)
	{
		openDb();
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream outputStream = null;
		this.searchKey = searchKey;
		if (obj == null) {
			throw new NullPointerException();
		}
		if (db == null) {
			throw new NullPointerException();
		}
		try
		{
			baos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(baos);
			outputStream.writeUTF(searchKey);
			outputStream.writeUTF(obj);
			data = baos.toByteArray();
			// A null result means the file is missing; length 0 means it is empty.
			if ((db.getRecord(id) == null) || (db.getRecord(id).length == 0)) {
				db.addRecord(data, 0, data.length, id);
			}
			else
			{
				db.setRecord(id, data, 0, data.length);
			}
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}

	/**
	 * Layout is the key, an int length, then the raw bytes; getByteArray reads them back in that
	 * order.
	 */
	public void put(String searchKey, byte[] obj, int id)
	{
		openDb();
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream outputStream = null;
		this.searchKey = searchKey;
		if (obj == null) {
			throw new NullPointerException();
		}
		if (db == null) {
			throw new NullPointerException();
		}
		try
		{
			baos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(baos);
			outputStream.writeUTF(searchKey);
			outputStream.writeInt(obj.length);
			outputStream.write(obj, 0, obj.length);
			data = baos.toByteArray();
			if ((db.getRecord(id) == null) || (db.getRecord(id).length == 0)) {
				db.addRecord(data, 0, data.length, id);
			} else {
				db.setRecord(id, data, 0, data.length);
			}
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}

	/**
	 * Stores the key and then a 4-byte int, which getDefaultInt reads back.
	 */
	public void put(String searchKey, int obj, int id)
	{
		openDb();
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream outputStream = null;
		this.searchKey = searchKey;
		if (db == null) {
			throw new NullPointerException();
		}
		try
		{
			baos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(baos);
			outputStream.writeUTF(searchKey);
			outputStream.writeInt(obj);
			data = baos.toByteArray();
			if ((db.getRecord(id) == null) || (db.getRecord(id).length == 0)) {
				db.addRecord(data, 0, data.length, id);
			}
			else
			{
				db.setRecord(id, data, 0, data.length);
			}
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}

	/**
	 * Skips the key and returns the second UTF string. Returns null when the store has no records
	 * or decoding fails, for example when getRecord returned null and the stream constructor
	 * throws.
	 */
	public String getString(String searchKey, int id)
	{
		openDb();
		String result = null;
		byte[] data = null;
		DataInputStream input = null;
		this.searchKey = searchKey;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				data = db.getRecord(id);
				input = new DataInputStream(new ByteArrayInputStream(data));
				input.readUTF();
				result = input.readUTF();
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
		return result;
	}

	/**
	 * Reads the stored length, then loops because read may return fewer bytes than asked; a -1
	 * from read ends the loop. Any decoding error sets result to null.
	 */
	public byte[] getByteArray(String searchKey, int id)
	{
		openDb();
		byte[] result = null;
		DataInputStream input = null;
		this.searchKey = searchKey;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				result = db.getRecord(id);
				input = new DataInputStream(new ByteArrayInputStream(result));
				input.readUTF();
				int length = input.readInt();
				result = new byte[length];
				int cnt = 0;
				while ((cnt < result.length) && (length != -1)) {
					length = input.read(result, cnt, result.length - cnt);
					cnt += length;
				}
				input.close();
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		} finally {
			closeDb();
		}
		return result;
	}

	/**
	 * Skips begin bytes of the payload after the length field, then copies size bytes. If the
	 * payload ends early, the rest of the array stays zero.
	 */
	public byte[] getByteArray(String searchKey, int begin, int size, int id)
	{
		openDb();
		byte[] result = null;
		DataInputStream input = null;
		this.searchKey = searchKey;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				result = db.getRecord(id);
				input = new DataInputStream(new ByteArrayInputStream(result));
				input.readUTF();
				input.readInt();
				input.skip(begin);
				result = new byte[size];
				int cnt = 0;
				int read = 0;
				while ((cnt < result.length) && (read != -1)) {
					read = input.read(result, cnt, result.length - cnt);
					cnt += read;
				}
				input.close();
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		} finally {
			closeDb();
		}
		return result;
	}

	/**
	 * Returns defaultValue when the store is empty or the read throws; getInt passes 0 as the
	 * default.
	 */
	public int getDefaultInt(String searchKey, int defaultValue, int id)
	{
		int result = defaultValue;
		openDb();
		byte[] data = null;
		DataInputStream input = null;
		this.searchKey = searchKey;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				data = db.getRecord(id);
				input = new DataInputStream(new ByteArrayInputStream(data));
				input.readUTF();
				result = input.readInt();
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
		return result;
	}

	public int getInt(String searchKey, int id)
	{
		return getDefaultInt(searchKey, 0, id);
	}

	/**
	 * deleteRecord shifts later records down by one, so ids that callers hold for those records
	 * change.
	 */
	public void remove(int id)
	{
		openDb();
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0)
				db.deleteRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}

	/**
	 * Deletes the whole directory while the store is open. closeDb then finds no config and writes
	 * nothing, and the next open recreates an empty store.
	 */
	public void removeAll()
	{
		openDb();
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			DangbeiRecordStore.deleteRecordStore(dbName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}

	/**
	 * True only when searchKey is set and the leading UTF string of raw equals it. Undecodable
	 * input prints the exception and yields false.
	 */
	public boolean matches(byte[] raw)
	{
		String strKey = null;
		if (searchKey != null) {
			DataInputStream input = null;
			try {
				input = new DataInputStream(
						new ByteArrayInputStream(raw));
				strKey = input.readUTF();
				boolean result = searchKey.equals(strKey);
				input.close();
				return result;
			} catch (Exception e)
			{
				System.err.println(e);
			}
		}
		return false;
	}
}

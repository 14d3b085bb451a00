/*
 * Keeps keyed values in a RecordStore under the name given to the constructor. Each public read or
 * write opens the store through openDb, does one record operation and closes it again through
 * closeDb, so callers need no open or close order of their own. A record is a DataOutputStream
 * buffer: a UTF key followed by a UTF string, an int length plus raw bytes, or a single int, and
 * readers skip the key and must use the getter that matches the put overload. The last key given
 * to put or a getter stays in searchKey, which matches compares against a record's leading key.
 */
package com.tordedex.tv.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RmsAdapter {
	/**
	 * Shared instance for one fixed store name, handed out by getInstance; other stores need their
	 * own constructor call.
	 */
	private static RmsAdapter rms = new RmsAdapter("HolylbadeTvSdkUserInfo");
	private RecordStore db;
	private String searchKey = null;
	/**
	 * Set only after openRecordStore succeeds, so a failed open leaves it false and the following
	 * closeDb skips closing.
	 */
	private boolean stateOpen = false;
	private String dbName;

	public RmsAdapter(String dbname) {
		this.dbName = dbname;
	}

	public static RmsAdapter getInstance() {
		return rms;
	}

	/**
	 * Reuses a store already opened by a direct openDB call, though the next closeDb still closes
	 * it.
	 */
	private void openDb() {
		if ((dbName != null) && (!stateOpen))
			openDB();
	}

	private void closeDb() {
		if (stateOpen)
			closeDB();
	}

	public void openDB() {
		try {
			db = RecordStore.openRecordStore(dbName, true);
			stateOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeDB() {
		try {
			db.closeRecordStore();
			stateOpen = false;
		} catch (Exception e) {
		}
	}

	public int getNumRecords() {
		openDb();
		// -1 is returned when the store cannot be queried.
		int n = -1;
		try {
			n = db.getNumRecords();
		} catch (Exception e) {
		}
		closeDb();
		return n;
	}

	public int getUsedSize() {
		openDb();
		int n = -1;
		try {
			n = db.getSize();
		} catch (Exception e) {
		}
		closeDb();
		return n;
	}

	public int getSizeAvailable() {
		openDb();
		// No store query happens here, so this always returns -1.
		int n = -1;
		closeDb();
		return n;
	}

	/**
	 * Does not open the store; it reads whichever db was last opened and returns null if none was.
	 */
	public String getDbName() {
		String n = null;
		try {
			n = db.getName();
		} catch (Exception e) {
		}
		return n;
	}

	public static String[] getAllDbNames() {
		return RecordStore.listRecordStores();
	}

	public static void deleteDB(String dbn) {
		try {
			RecordStore.deleteRecordStore(dbn);
		} catch (Exception e) {
		}
	}

	/**
	 * Example: key "a" and data "bc" give 00 01 61 00 02 62 63, where each writeUTF puts a
	 * two-byte length before the bytes.
	 */
	public void put(String key, String data, int recordId) {
		openDb();
		searchKey = key;
		if (data == null || db == null)
			throw new NullPointerException();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeUTF(key);
			out.writeUTF(data);
			byte[] record = buffer.toByteArray();
			// A missing or empty slot is added and any other slot overwritten; in both cases
			// recordId picks the slot.
			if ((db.getRecord(recordId) == null)
					|| (db.getRecord(recordId).length == 0))
				db.addRecord(record, 0, record.length, recordId);
			else {
				db.setRecord(recordId, record, 0, record.length);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
	}

	public void put(String key, byte[] data, int recordId) {
		openDb();
		searchKey = key;
		if (data == null || db == null) {
			throw new NullPointerException();
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeUTF(key);
			// The length prefix lets getByteArray size its result; 3 bytes under key "k" store 3
			// bytes of key, 4 of length and 3 of data.
			out.writeInt(data.length);
			out.write(data, 0, data.length);
			byte[] record = buffer.toByteArray();
			if ((db.getRecord(recordId) == null)
					|| (db.getRecord(recordId).length == 0))
				db.addRecord(record, 0, record.length, recordId);
			else {
				db.setRecord(recordId, record, 0, record.length);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
	}

	public void put(String key, int data, int recordId) {
		openDb();
		searchKey = key;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeUTF(key);
			out.writeInt(data);
			byte[] record = buffer.toByteArray();
			if ((db.getRecord(recordId) == null)
					|| (db.getRecord(recordId).length == 0))
				db.addRecord(record, 0, record.length, recordId);
			else {
				db.setRecord(recordId, record, 0, record.length);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
	}

	public String getString(String key, int recordId) {
		openDb();
		searchKey = key;
		String rtn = null;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			// Returns null when the store has no records or the read fails.
			if (db.getNumRecords() > 0) {
				byte[] record = db.getRecord(recordId);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(record));
				// The stored key is discarded and never compared with the key argument.
				in.readUTF();
				rtn = in.readUTF();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
		return rtn;
	}

	public byte[] getByteArray(String key, int recordId) {
		openDb();
		searchKey = key;
		byte[] rtn = null;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				rtn = db.getRecord(recordId);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(rtn));
				in.readUTF();
				// The length prefix sizes the result; the loop repeats because read may return
				// fewer bytes than asked, and if the record ends early the unread tail stays zero.
				int nImageLength = in.readInt();
				rtn = new byte[nImageLength];
				int offset = 0;
				while (offset < rtn.length) {
					int c = in.read(rtn, offset, rtn.length - offset);
					if (c == -1) {
						break;
					}
					offset += c;
				}
				in.close();
			}
		} catch (Exception e) {
			rtn = null;
			e.printStackTrace();
		}
		closeDb();
		return rtn;
	}

	/**
	 * Reads size bytes starting begin bytes into the payload after the key and length; with a
	 * 10-byte payload, begin 4 and size 2 return payload bytes 4 and 5, and bytes past the end
	 * stay zero.
	 */
	public byte[] getByteArray(String key, int begin, int size, int recordId) {
		openDb();
		searchKey = key;
		byte[] rtn = null;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				rtn = db.getRecord(recordId);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(rtn));
				in.readUTF();
				in.readInt();
				in.skip(begin);
				rtn = new byte[size];
				int offset = 0;
				while (offset < rtn.length) {
					int c = in.read(rtn, offset, rtn.length - offset);
					if (c == -1) {
						break;
					}
					offset += c;
				}
				in.close();
			}
		} catch (Exception e) {
			rtn = null;
			e.printStackTrace();
		}
		closeDb();
		return rtn;
	}

	/**
	 * Keeps def when the store is empty or the read throws.
	 */
	public int getDefaultInt(String key, int def, int recordId) {
		openDb();
		searchKey = key;
		int rtn = def;
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0) {
				byte[] record = db.getRecord(recordId);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(record));
				in.readUTF();
				rtn = in.readInt();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
		return rtn;
	}

	/**
	 * Uses 0 as the default.
	 */
	public int getInt(String key, int recordId) {
		return getDefaultInt(key, 0, recordId);
	}

	/**
	 * Deletes only when the store holds at least one record; errors are printed.
	 */
	public void remove(int recordId) {
		openDb();
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			if (db.getNumRecords() > 0)
				db.deleteRecord(recordId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
	}

	public void removeAll() {
		openDb();
		if (db == null) {
			throw new NullPointerException();
		}
		try {
			// Deletes the whole store by name while openDb still has it open; closeDb then runs on
			// that handle.
			RecordStore.deleteRecordStore(dbName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDb();
	}

	/**
	 * Reads the leading UTF key of a raw record and compares it with searchKey; returns false when
	 * no key has been set yet or the bytes cannot be read.
	 */
	public boolean matches(byte[] data) {
		boolean b = false;
		if (searchKey != null) {
			try {
				DataInputStream din = new DataInputStream(
						new ByteArrayInputStream(data));
				String key = din.readUTF();
				b = searchKey.equals(key);
				din.close();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		return b;
	}
}

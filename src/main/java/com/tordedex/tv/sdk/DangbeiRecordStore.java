/*
 * Keeps byte records as individual files in a private app directory named after the store, with a
 * config file holding a timestamp, a record count and a list of record sizes. openRecordStore
 * either creates an empty config or loads it into memory. Mutators write record files directly but
 * change the count, size list and timestamp only in memory; closeRecordStore writes those back to
 * config. Record ids map to files "r<id>", and size lookups treat the list as indexed by id minus
 * one.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * File-backed record store. Each record is stored as a file "r&lt;id&gt;" in the
 * app directory "rms_&lt;name&gt;"; the "config" file holds the last modified time,
 * the record count and the size of every record.
 */
class DangbeiRecordStore
{
	/**
	 * Set to -1 for a new store and 0 for a loaded one; only getNextRecordID reads it.
	 */
	private int curId;
	private String recordName = "";
	private File mFile = null;
	/**
	 * Byte length of each record in config order; getRecordSize and setRecord index it by id minus
	 * one, while addRecord appends to the end.
	 */
	private Vector<Integer> size = new Vector<Integer>();
	private int recordNum = 0;
	/**
	 * Milliseconds of the latest change, persisted only when closeRecordStore runs.
	 */
	private long lastModifiedTime = 0;

	private DangbeiRecordStore()
	{
	}

	/**
	 * Deletes each file in the directory before the directory itself, because File.delete removes
	 * only an empty directory. TVSDKClient.rmsActivity must be set before this is called.
	 */
	public static void deleteRecordStore(String recordName)
	{
		Activity rmsActivity = TVSDKClient.rmsActivity;
		File f = rmsActivity.getDir("rms_" + recordName, Context.MODE_PRIVATE);
		if (f.exists()) {
			String[] cf = f.list();
			for (int i = 0; i < cf.length; i++)
				new File(f, cf[i]).delete();
			f.delete();
		}
	}

	/**
	 * getDir creates the directory when it is absent, so an empty listing means the store was
	 * never written. Without createIfNecessary, the fresh directory is removed again and a
	 * NullPointerException signals the missing store. Otherwise the config is parsed as a long
	 * timestamp, an int count, then that many int sizes.
	 */
	public static DangbeiRecordStore openRecordStore(String recordName, boolean createIfNecessary)
	{
		DangbeiRecordStore rs = new DangbeiRecordStore();
		Activity rmsActivity = TVSDKClient.rmsActivity;
		rs.mFile = rmsActivity.getDir("rms_" + recordName, Context.MODE_PRIVATE);
		if (rs.mFile.list().length == 0) {
			if (createIfNecessary) {
				File file = new File(rs.mFile, "config");
				rs.recordName = recordName;
				rs.recordNum = 0;
				rs.curId = -1;
				rs.lastModifiedTime = System.currentTimeMillis();
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					dos.writeLong(rs.lastModifiedTime);
					dos.writeInt(rs.recordNum);
					// Writes one size entry of zero although the count is zero; the loader reads
					// only count entries, so this int is ignored.
					dos.writeInt(0);
					fos.write(baos.toByteArray());
					fos.close();
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return rs;
			}
			rs.mFile.delete();
			Log.w("openRecordStore", "the RecordStore named" + recordName + "doesn't exist");
			throw new NullPointerException();
		}
		rs.recordName = recordName;
		rs.curId = 0;
		File f = new File(rs.mFile, "config");
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				byte[] temp = new byte[fis.available()];
				fis.read(temp);
				ByteArrayInputStream bais = new ByteArrayInputStream(temp);
				DataInputStream dis = new DataInputStream(bais);
				int tempNum = 0;

				rs.lastModifiedTime = dis.readLong();
				rs.recordNum = dis.readInt();
				// For a config of timestamp, 2, 10, 24, the size list becomes [10, 24].
				for (int i = 0; i < rs.recordNum; i++) {
					tempNum = dis.readInt();
					rs.size.addElement(tempNum);
				}
				bais.close();
				fis.close();
			} catch (FileNotFoundException e) {
				Log.e("OpenRecordStore", e.toString());
			} catch (IOException e) {
				Log.e("OpenRecordStore", e.toString());
			}
		}

		return rs;
	}

	public String getName()
	{
		return recordName;
	}

	public static String[] listRecordStores()
	{
		return null;
	}

	/**
	 * Wraps the id after curId into 0..recordNum-1; with curId 0 and 3 records it returns 1.
	 */
	public int getNextRecordID()
	{
		return (curId + 1) % recordNum;
	}

	public int getNumRecords()
	{
		return recordNum;
	}

	/**
	 * Rewrites config from the in-memory timestamp, count and size list, so changes since open
	 * reach disk only through this call. Nothing is written if config is absent.
	 */
	public void closeRecordStore()
	{
		File file = new File(mFile, "config");
		try {
			if (file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeLong(lastModifiedTime);
				dos.writeInt(recordNum);
				for (int j = 0; j < size.size(); j++) {
					dos.writeInt(size.elementAt(j));
				}
				fos.write(baos.toByteArray());
				fos.close();
				baos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes r<id> and renames each later file one step down so ids stay contiguous; for id 2 of
	 * 4 records, r3 becomes r2 and r4 becomes r3. The size entry at id minus one is dropped when
	 * in range, and the count always drops by one.
	 */
	public void deleteRecord(int recordId)
	{
		File file = new File(mFile, "r" + Integer.toString(recordId));
		file.delete();
		for (int i = recordId + 1; i <= recordNum; i++) {
			file = new File(mFile, "r" + Integer.toString(i - 1));
			new File(mFile, "r" + Integer.toString(i)).renameTo(file);
		}
		if ((recordId >= 1) && (recordId <= size.size()))
			size.remove(recordId - 1);
		lastModifiedTime = System.currentTimeMillis();
		recordNum -= 1;
	}

	/**
	 * Writes numBytes of data from offset into r<recordId>, replacing any existing content.
	 * numBytes is appended to the size list whatever the id is. Returns the new record count, not
	 * the id.
	 */
	public int addRecord(byte[] data, int offset, int numBytes, int recordId)
	{
		File file;
		if ((offset < 0) || (offset > data.length) || (numBytes < 0) || (numBytes > data.length))
			throw new IndexOutOfBoundsException();
		recordNum += 1;
		file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data, offset, numBytes);
			fos.close();
			size.add(numBytes);
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e("addRecord", e.toString());
		}
		return recordNum;
	}

	/**
	 * Returns the whole file, or null when r<recordId> does not exist or opening fails; unlike the
	 * buffer overload, no id range check is made.
	 */
	public byte[] getRecord(int recordId)
	{
		byte[] temp = null;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists())
			try {
				FileInputStream fis = new FileInputStream(file);
				temp = new byte[fis.available()];
				fis.read(temp);
				fis.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		return temp;
	}

	/**
	 * Reads only for ids 1..recordNum, filling buffer from offset up to its end. Returns the bytes
	 * read; 0 when the id is out of range or the file is missing; -1 when the file is empty and
	 * buffer has room.
	 */
	public int getRecord(int recordId, byte[] buffer, int offset)
	{
		int numBytesRead = 0;
		if ((recordId >= 1) && (recordId <= recordNum)) {
			File file = new File(mFile, "r" + Integer.toString(recordId));
			if (file.exists())
				try {
					FileInputStream fis = new FileInputStream(file);
					numBytesRead = fis.read(buffer, offset, buffer.length - offset);
					fis.close();
				} catch (FileNotFoundException e) {
					Log.e("getRecord", e.toString());
				} catch (IOException e) {
					Log.e("getRecord", e.toString());
				}
		}
		return numBytesRead;
	}

	/**
	 * Ids outside 1..size-list length give 0 instead of throwing.
	 */
	public int getRecordSize(int recordId)
	{
		int num = size.size();
		if ((recordId >= 1) && (recordId <= num)) {
			return size.elementAt(recordId - 1);
		}
		return 0;
	}

	/**
	 * Sums the size list; sizes 10 and 24 give 34.
	 */
	public int getSize()
	{
		if (size == null) throw new NullPointerException();
		int tempNum = size.size();
		int tempSize = 0;
		for (int i = 0; i < tempNum; i++) {
			tempSize += size.elementAt(i);
		}
		return tempSize;
	}

	/**
	 * A missing file becomes a FileNotFoundException that is caught and printed, leaving
	 * everything unchanged. After the write, the size entry at id minus one is replaced; ids of 0
	 * or below skip that update.
	 */
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
	{
		File file;
		if ((offset < 0) || (offset > newData.length) || (numBytes < 0) || (numBytes > newData.length)) {
			throw new IndexOutOfBoundsException();
		}
		file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			if (!file.exists())
				throw new FileNotFoundException();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(newData, offset, numBytes);
			fos.close();
			System.out.println("numBytes:" + numBytes + "|" + recordId);
			if (recordId > 0)
				size.set(recordId - 1, numBytes);
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

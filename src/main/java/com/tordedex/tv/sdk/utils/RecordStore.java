/*
 * Keeps numbered byte records as files in a private app directory named "rms_" plus the store
 * name, with each record in a file "r" plus its id, next to a "config" file. config holds the
 * last-modified time as a long, the record count as an int, and one int size per record.
 * openRecordStore reads these into recordNum and the size vector, the mutators change those
 * fields, and closeRecordStore writes them back. Record ids start at 1, since the size of record n
 * sits at vector index n - 1.
 */
package com.tordedex.tv.sdk.utils;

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

class RecordStore {
	private String recordName = "";// 存档文件名
	private int curId;// 当前存档ID
	private File mFile = null;
	private Vector<Integer> size = new Vector<Integer>();
	private int recordNum = 0;// 存档记录数量
	private long lastModifiedTime = 0;

	private RecordStore() {
	}

	public String getName() {
		return this.recordName;
	}

	public static void deleteRecordStore(String recordName) {
		// getDir creates the directory when it is absent, so the exists check passes; every file
		// inside is removed first so that the directory itself can be deleted.
		File file = NetHander.activity.getDir("rms_" + recordName, Context.MODE_PRIVATE);
		if(file.exists()) {
			String[] files = file.list();
			for(int i = 0;i < files.length;i++) {
				File tmpFile = new File(file, files[i]);
				tmpFile.delete();
			}
			file.delete();
		}
	}

	public int getNextRecordID() {
		// Wraps past the last record, so curId 2 with 3 records gives 0. With no records, the
		// modulo by zero throws ArithmeticException.
		return (curId + 1) % recordNum;
	}

	public int getNumRecords() {
		return recordNum;
	}

	public void closeRecordStore() { 
		/*
		 * 存档文件格式 存档集合中前8个字节为最后修改的时间|存档数量（int）|分别为每个存档文件大小（int）
		 */
		File recordStroeFile = new File(mFile, "config");
		try {
			// Rewrites config only when it is already present, and replaces the whole file with
			// the current header and sizes.
			if (recordStroeFile.exists()) {
				FileOutputStream fos = new FileOutputStream(recordStroeFile);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(lastModifiedTime);
				dos.writeInt(recordNum);
				for (int i = 0; i < size.size(); i++) {
					dos.writeInt(size.elementAt(i));
				}

				fos.write(bos.toByteArray());

				fos.close();
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteRecord(int recordId) {
		File file = new File(mFile, "r" + Integer.toString(recordId));
		file.delete();
		// Renames each later file down by one to close the gap: deleting record 2 of 4 moves r3 to
		// r2 and r4 to r3.
		for (int i = recordId + 1; i <= recordNum; i++) {
			File file1 = new File(mFile, "r" + Integer.toString(i - 1));
			file = new File(mFile, "r" + Integer.toString(i));
			file.renameTo(file1);
		}
		// record sizes are stored at index recordId - 1
		if (recordId >= 1 && recordId <= size.size())
			size.remove(recordId - 1);

		lastModifiedTime = System.currentTimeMillis();
		--recordNum;
	}

	public int addRecord(byte[] data, int offset, int numBytes, int recordId) {
		if (offset < 0 || offset > data.length || numBytes < 0 || numBytes > data.length)
			throw new IndexOutOfBoundsException();

		++recordNum;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data, offset, numBytes);
			fos.close();
			// The size is appended at the end, so getRecordSize(recordId) finds it only when
			// recordId equals the count this method returns.
			size.add(numBytes);
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e("addRecord", e.toString());
		}
		return recordNum;
	}

	public byte[] getRecord(int recordId) {
		byte[] btArray = null;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// Takes available() as the whole file length, and a single read fills the array.
				btArray = new byte[fis.available()];
				fis.read(btArray);
				fis.close();

			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		}

		return btArray;
	}

	public int getRecord(int recordId, byte[] btArray, int offset) {
		int bytesLen = 0;
		// Ids outside 1..recordNum return 0 without touching the disk.
		if (recordId < 1 || recordId > recordNum)
			return bytesLen;

		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// Returns what one read call gives, which is -1 for an empty file when the buffer
				// has room.
				bytesLen = fis.read(btArray, offset, btArray.length - offset);
				fis.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		}

		return bytesLen;
	}

	public int getRecordSize(int recordId) {
		int curSize = 0;
		int length = this.size.size();
		if (recordId >= 1 && recordId <= length)
			curSize = this.size.elementAt(recordId - 1);
		return curSize;
	}

	public int getSize() {
		if (size == null)
			throw new NullPointerException();

		int length = size.size();
		int curSize = 0;
		for (int i = 0; i < length; i++) {
			curSize += size.elementAt(i);
		}
		return curSize;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) {
		if (offset < 0 || offset > newData.length || numBytes < 0 || numBytes > newData.length)
			throw new IndexOutOfBoundsException();

		File file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			if (file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(newData, offset, numBytes);
				fos.close();
			} else {
				// A missing record file lands in the catch below, so the size and the time stay as
				// they were.
				throw new FileNotFoundException();
			}

			Log.d("sys", "numBytes:" + numBytes + "|" + recordId);
			if (recordId > 0)
				size.set(recordId - 1, numBytes);
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String[] listRecordStores() {
		return null;
	}

	public static RecordStore openRecordStore(String recordName, boolean createIfNecessary) {
		/*
		 * 存档文件格式 存档集合中前8个字节为最后修改的时间|存档数量（int）|分别为每个存档文件大小（int）
		 */
		RecordStore recordStore = new RecordStore();
		recordStore.mFile = NetHander.activity.getDir("rms_" + recordName, Context.MODE_PRIVATE);
		int numBytes;
		// An empty directory counts as no store, whether getDir has just created it or it was
		// already empty.
		if (recordStore.mFile.list().length == 0) {
			if (createIfNecessary) {
				File recordStroeFile = new File(recordStore.mFile, "config");
				recordStore.recordName = recordName;
				recordStore.recordNum = 0;
				recordStore.curId = -1;
				recordStore.lastModifiedTime = System.currentTimeMillis();
				try {
					recordStroeFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(recordStroeFile);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeLong(recordStore.lastModifiedTime);
					dos.writeInt(recordStore.recordNum);
					// A new store writes one size slot of 0 after the count of 0; reading stops at
					// the count, so that slot is never read back.
					dos.writeInt(0);

					fos.write(bos.toByteArray());
					fos.close();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Without createIfNecessary, the empty directory is removed and the call fails
				// with NullPointerException.
				recordStore.mFile.delete();
				Log.w("openRecordStore", "the RecordStore named" + recordName + "doesn't exist");
				throw new NullPointerException();
			}
		} else {
			recordStore.recordName = recordName;
			// curId is 0 for an existing store and -1 for a new one.
			recordStore.curId = 0;
			File recordStroeFile = new File(recordStore.mFile, "config");
			if (recordStroeFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(recordStroeFile);

					byte[] btArray = new byte[fis.available()];

					fis.read(btArray);

					ByteArrayInputStream bis = new ByteArrayInputStream(btArray);
					DataInputStream dis = new DataInputStream(bis);
					recordStore.lastModifiedTime = dis.readLong();

					recordStore.recordNum = dis.readInt();
					// Reads exactly recordNum sizes; a short config ends in a logged IOException
					// and keeps the fields read so far.
					for (int i = 0; i < recordStore.recordNum; i++) {

						numBytes = dis.readInt();

						recordStore.size.addElement(numBytes);
					}
					bis.close();
					fis.close();
				} catch (FileNotFoundException e) {
					Log.e("OpenRecordStore", e.toString());
				} catch (IOException e) {
					Log.e("OpenRecordStore", e.toString());
				}
			}
		}
		return recordStore;
	}
}

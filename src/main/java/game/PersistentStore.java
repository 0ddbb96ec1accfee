package game;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 提供对RMS资源的访问.
 */

public final class PersistentStore implements RecordFilter {
	/** RecordStore实例 **/
	private RecordStore store;

	/** RecordStore名字 **/
	private String storeName;

	/** Store是否已经打开标记 **/
	private boolean open = false;

	/** 用于暂时保存读出来的记录 **/
	private Hashtable values;

	/** Record id of each key's record, so that a repeated key replaces it **/
	private Hashtable ids;

	/** 记录的前缀 **/
	private static String prefix;

	/**
	 * constructor
	 */
	public PersistentStore() {
		// Each instance keeps its own table. After close() it is null, so getValue may only be
		// used between openStore and close.
		values = new Hashtable();
		ids = new Hashtable();
	}

	/**
	 * 添加一项到RecordStore.
	 * 
	 * @param key
	 *            记录的项名
	 * @param value
	 *            值
	 * @exception RecordStoreFullException
	 *                If the record store has no more room.
	 * @exception RecordStoreNotOpenException
	 *                If this record store is not opened.
	 * @exception RecordStoreException
	 *                If a general record store exception occurs.
	 */
	public final void putEntry(String key, String value)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		// A record is stored as "storeName:key:value"; for example store "cfg", key "lvl", value
		// "3" gives "cfg:lvl:3". loadRecord splits on the first two colons, so a key must not
		// contain ':', while a value may.
		String val = storeName + ":" + key + ":" + value;

		// A key already in the store has its record replaced, so each key keeps one record.
		Integer id = (Integer) ids.get(key);
		if (id != null) {
			store.setRecord(id.intValue(), val.getBytes(), 0, val.getBytes().length);
		} else {
			ids.put(key, new Integer(store.addRecord(val.getBytes(), 0, val.getBytes().length)));
		}

		values.put(key, value);
	}

	/**
	 * 关闭当前的记录.
	 */
	public final void close() {
		// Closing an instance that is not open does nothing.
		if (open) {
			try {
				store.closeRecordStore();
				store = null;
				open = false;
				values.clear();
				values = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除指定名字的RecordStore. @exception RecordStoreException If a general
	 * record store exception occurs. @exception RecordStoreNotFoundException If
	 * the record store could not be found
	 */
	public static void deleteStore(String name)
			throws RecordStoreNotFoundException, RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * 根据key返回值.
	 * 
	 * @param key
	 *            记录的项名
	 * @return 记录项对应的entry值，未定义时为null。
	 * @exception RecordStoreException
	 *                If a general record store exception occurs.
	 * @exception InvalidRecordIDException
	 *                If an operation is attempted on an invalid recordId.
	 * @exception RecordStoreNotOpenException
	 *                If this record store is not opened.
	 */
	public String getValue(String key) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {

		return (String) values.get(key);
	}

	/**
	 * 根据一行字符串载入到hashtable中.
	 * 
	 */
	private String loadRecord(String text) throws RecordStoreNotFoundException {

		int c1 = text.indexOf(":");
		int c2 = text.indexOf(":", c1 + 1);

		// A record needs a non-empty name before the first colon and a second colon after it.
		// Otherwise the exception stops openStore partway, with open already true.
		if (c1 > 0 && c2 > c1) {
			String key = text.substring(c1 + 1, c2);

			String value = text.substring(c2 + 1, text.length());

			values.put(key, value);

			return key;
		} else {
			throw new RecordStoreNotFoundException("Error record item:"
					+ text.getClass());
		}

	}

	/**
	 * 记录以当前RecordStore名字开头时返回true.
	 */
	public final boolean matches(byte[] record) {
		String str = new String(record);
		// prefix is static and follows the most recent openStore. Only the start of the record is
		// compared.
		return str.startsWith(prefix);
	}

	/**
	 * 打开指定名称的RecordStore.
	 * 
	 * @param name
	 *            RecordStore的名字
	 * @exception RecordStoreFullException
	 *                If this record store could not be opened.
	 * @exception RecordStoreException
	 *                If a general record store exception occurs.
	 * @exception RecordStoreNotFoundException
	 *                If the record store could not be found
	 */
	public final void openStore(String name)
			throws RecordStoreFullException, RecordStoreNotFoundException,
			RecordStoreException {
		// A second call on an open instance is ignored, even with a different name.
		if (open) {
			return;
		}
		storeName = name;
		store = RecordStore.openRecordStore(name, true);
		open = true;
		prefix = name;

		RecordEnumeration e = store.enumerateRecords(this, null, true);
		while (e.hasNextElement()) {
			int id = e.nextRecordId();
			ids.put(loadRecord(new String(store.getRecord(id))), new Integer(id));
		}
		e.destroy();
	}

}

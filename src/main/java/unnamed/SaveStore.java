/*
 * Keeps five int settings in record 1 of a record store, written as 20 big-endian bytes.
 * loadSettings falls back to defaults when the store or the record can't be opened, and
 * saveSettings overwrites the record, or creates the store and record if that fails. Each
 * operation opens and closes the store itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	private RecordStore store = null;
	private byte[] data = null;
	/**
	 * loadSettings returns this array itself, so callers share it.
	 */
	private int[] values = new int[5];

	/**
	 * Defaults are chapter 1, level 0, health -1, morale -1 (read as full morale when
	 * loading) and actor type 8.
	 */
	public final void resetSettings(boolean save) {
		this.values[0] = 1;
		this.values[1] = 0;
		this.values[2] = -1;
		this.values[3] = -1;
		this.values[4] = 8;
		if (save)
			this.saveSettings(this.values[0], this.values[1], this.values[2],
			  this.values[3], this.values[4]);
	}

	/**
	 * Opens without creating, so this only reports whether the store exists, closing it again when
	 * it does.
	 */
	public final boolean openStore() {
		try {
			this.store = RecordStore.openRecordStore("GTASave", false);
		} catch (Exception e) {
			return false;
		} 
		this.closeStore();
		return true;
	}

	public final int[] loadSettings() {
		try {
			this.store = RecordStore.openRecordStore("GTASave", false);

			// Settings live in record 1 as five big-endian ints in the order chapter, level,
			// health, morale, actor type.
			this.data = this.store.getRecord(1);
			try {
				ByteArrayInputStream byteStream =
				  new ByteArrayInputStream(this.data);

				DataInputStream dataStream = new DataInputStream(byteStream);
				// A short record stops reading at the first failure: an 8-byte record fills only
				// chapter and level, and the rest keep their previous values.
				for (byte i = 0; i < this.values.length; ++i)
					this.values[i] = dataStream.readInt();
				dataStream.close();

				byteStream.close();
			} catch (Exception e) {
			} 
		} catch (Exception e) {
			// A missing store or record gives the defaults, which are not written back.
			this.resetSettings(false);
		} 
		this.closeStore();
		return this.values;
	}

	public final void saveSettings(int chapter, int level, int health, int morale, int actorType) {
		this.values[0] = chapter;
		this.values[1] = level;
		this.values[2] = health;
		this.values[3] = morale;
		this.values[4] = actorType;
		try {
			this.store = RecordStore.openRecordStore("GTASave", false);
			this.serialize();
			// Fails when the store or record 1 doesn't exist; the fallback then creates the store
			// and adds the record, which in a new store gets id 1.
			this.store.setRecord(1, this.data, 0, this.data.length);
		} catch (Exception e) {
			// a store opened above is closed before it is opened again
			this.closeStore();
			try {
				this.store = RecordStore.openRecordStore("GTASave", true);
				this.serialize();
				this.store.addRecord(this.data, 0, this.data.length);
			} catch (Exception e2) {
				e2.printStackTrace();
			} 
		} 
		this.closeStore();
	}
	private void serialize() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < this.values.length; ++i) {
				dataStream.writeInt(this.values[i]);
			} 
			// DataOutputStream passes each write straight to the byte stream, so all 20 bytes are
			// present here even before close.
			this.data = byteStream.toByteArray();
			dataStream.close();
			byteStream.close();
		} catch (Exception e) {
		} 
	}

	private void closeStore() {
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
		} 
	}
}

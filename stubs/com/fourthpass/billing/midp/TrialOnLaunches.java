/*
 * Stand-in for the trial library com.fourthpass.billing.midp.TrialOnLaunches, which no package
 * registry serves. It counts launches in a record store of its own; once LAUNCHES launches are
 * used up it answers that the trial is over and shows an Alert saying so. It holds no purchase:
 * it always answers unpaid, and nothing lets a run pass the check.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
	/** Record store holding the number of launches used, as one decimal record. */
	public static final String STORE = "TrialOnLaunches";

	/** Launches the trial allows. */
	public static final int LAUNCHES = 10;

	private static boolean checkedExpiration = false;

	private TrialOnLaunches() {
	}

	/**
	 * Counts this launch and answers true when the trial's launches were already used up, after
	 * showing an Alert that says so. A store that cannot be read counts as used up.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		int used = LAUNCHES;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				used = store.getNumRecords() == 0 ? 0
						: Integer.parseInt(new String(store.getRecord(1)));
				if (used < LAUNCHES) {
					byte[] count = String.valueOf(used + 1).getBytes();
					if (store.getNumRecords() == 0) {
						store.addRecord(count, 0, count.length);
					} else {
						store.setRecord(1, count, 0, count.length);
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			used = LAUNCHES;
		}
		if (used < LAUNCHES) {
			return false;
		}
		Alert alert = new Alert("Trial over", "The trial's " + LAUNCHES
				+ " launches are used up.", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
		return true;
	}

	/** Records that this run's check was made. */
	public static void setIsCheckedExpiration() {
		checkedExpiration = true;
	}
}

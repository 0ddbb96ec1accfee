package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** Job 2: once the trial's launches are used up, startApp never shows the canvas. */
public class TrialOverTest {
	@Test
	public void usedUpTrialNeverShowsTheCanvas() throws Exception {
		// The steps of Headless.main, with the trial's store filled before the MIDlet starts.
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(headless);
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
				"--appclassloader", "system", "game.Main")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
						false), J2SEDevice.class);
		RecordStore store = RecordStore.openRecordStore(TrialOnLaunches.STORE, true);
		byte[] used = String.valueOf(TrialOnLaunches.LAUNCHES).getBytes();
		store.addRecord(used, 0, used.length);
		store.closeRecordStore();

		emulator.initMIDlet(true);

		long end = System.currentTimeMillis() + 3000;
		while (Main.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertNotNull(Main.instance);
		Display display = Display.getDisplay(Main.instance);
		// Logo and splash would have passed by now; the canvas is still not current.
		while (System.currentTimeMillis() < end) {
			assertFalse(display.getCurrent() == Main.instance.canvas);
			Thread.sleep(20);
		}
		assertFalse(display.getCurrent() == Main.instance.canvas);
	}
}

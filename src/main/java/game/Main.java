/*
 * MIDlet entry point: the constructor builds the main canvas, starts it on its own thread and
 * publishes the instance, and startApp runs a launch-count trial check once per process before
 * putting the canvas on the display.
 */
package game;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet入口. 主Class为: "swt.Main"
 *
 */
public class Main extends MIDlet {
	/** MainCanvas中保存有主画布 **/
	MainCanvas canvas;

	/** 当前Display **/
	Display display;

	public static Main instance;

	public Main() {
		canvas = new MainCanvas();
		display = Display.getDisplay(this);

		Thread thread = new Thread(canvas);
		thread.start();

		instance = this;
	}

	private static boolean isMasTrialStarted = false;

	/**
	 * 开始执行MIDLET.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {
			// When the trial check reports expiry, startApp returns without showing the canvas and
			// the flag stays false, so the check runs again on the next startApp.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}

		showCanvas();

	}

	/**
	 * 显示主画布.
	 */
	protected final void showCanvas() {
		display.setCurrent(canvas);
	}

	/**
	 * 暂停执行.
	 */
	protected final void pauseApp() {
	}

	/**
	 * 结束执行.
	 */
	public final void destroyApp(boolean bool) {
		try {
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Stand-in for the phone runtime's IApplication (com.nttdocomo.ui), not the phone's own class. It
 * has only the members that the game calls; the Launcher does the phone's part behind them.
 */
package com.nttdocomo.ui;

import java.util.concurrent.locks.LockSupport;

public abstract class IApplication {
	Launcher	phone;

	public static IApplication getCurrentApp() {
		return Launcher.current().app;
	}

	public abstract void start();

	public void resume() {
	}

	/** The folder of the ADF's PackageURL, ending in '/'. */
	public String getSourceURL() {
		String	url	= phone.adf.getProperty("PackageURL");
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/** 1 opens the browser at args[0], 2 starts the version-up. The stand-in says which and no more. */
	public void launch(int type, String[] args) {
		phone.record(type == 1 ? "browser: " + args[0] : "version-up");
	}

	/** Ends the application as the phone does: no line after the call runs. */
	public final void terminate() {
		phone.end();
		while (true) {
			LockSupport.park();
		}
	}
}

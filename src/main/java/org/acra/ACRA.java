package org.acra;

/**
 * Holds the one configuration that the app fills before it makes a sender.
 */
public class ACRA {
	public static final String LOG_TAG = "CrashReport";

	private static final Config mConfig = new Config();

	public static Config getConfig() {
		return mConfig;
	}
}

/*
 * Fixed names for the config file, the log file and a tag.
 */
package kr.co.dalrolix.audioqc;

public class SystemConstants {
	public static final String TAG = "Sample.Labs";
	public static final String CONFIG_FILE = "sjaudioqc-config.json";
	public static final String LOG_FILE = "sjaudioqc.log";
}

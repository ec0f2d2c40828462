/*
 * Reads the JSON config file from the executable folder and publishes its log folder through a
 * static field. Both fields are static so SJAudioQC and QcRunner can read them, and exe_path must
 * be set before readSetting.
 */
package kr.co.dalrolix.audioqc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {
	public static String log_output_folder;
	public static String exe_path;

	protected final Logger Log = LoggerFactory.getLogger(this.getClass());

	public void readSetting() throws Exception
	{
		byte[] encoded = Files.readAllBytes(Paths.get(exe_path+"/" + SystemConstants.CONFIG_FILE));
		String textRead = new String(encoded, StandardCharsets.UTF_8);

		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject)jsonParser.parse(textRead);
		log_output_folder = (String)jsonObject.get("log_folder");
		if(log_output_folder==null) {
			Log.error("\"log_folder\" entry missing.");
			// A missing log_folder entry reaches RunQC as an exception, which turns it into the
			// error reply.
			throw new Exception();
		}
	}

}

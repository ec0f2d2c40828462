package kr.co.dalrolix.audioqc;

import java.io.File;

import org.json.simple.JSONObject;

public class Util {
	/**
	 * json-simple gives numbers as Long; an absent or non-numeric entry gives 0.
	 */
	static int getIntFromJson(JSONObject jsonObject, String key)
	{
		Object value = jsonObject.get(key);
		if(value instanceof Number) return ((Number)value).intValue();
		return 0;
	}

	/**
	 * Creates the folder with its parents when missing; true when the folder exists afterwards.
	 */
	static boolean prepareFolder(String path)
	{
		File folder = new File(path);
		folder.mkdirs();
		return folder.isDirectory();
	}
}

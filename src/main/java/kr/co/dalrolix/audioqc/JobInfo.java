package kr.co.dalrolix.audioqc;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JobInfo {
	int	jobSeq;
	String	contentId;
	String	fileId;
	String	componentType;
	int	jobType;
	boolean detectLow=false;
	boolean detectHigh=false;
	int	lowLevel;
	int	highLevel;
	int duration;
	String filePath;
	
	/**
	 * Parsing fails with an exception on malformed JSON or a top-level value that is not an
	 * object. A zero in lowLevel, highLevel or duration is treated as absent and replaced by the
	 * default, so zero can never be requested.
	 */
	JobInfo( String json) throws Exception
	{
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject)jsonParser.parse(json);
		this.jobSeq = Util.getIntFromJson(jsonObject, "jobSeq");
		this.contentId = (String)jsonObject.get("contentId");
		this.fileId=(String)jsonObject.get("fileId");
		this.componentType=(String)jsonObject.get("componentType");
		this.filePath=(String)jsonObject.get("filePath");
		
		this.lowLevel=Util.getIntFromJson(jsonObject, "lowLevel");
		if(this.lowLevel==0) this.lowLevel = -90;	// system file default
		
		this.highLevel = Util.getIntFromJson(jsonObject, "highLevel");
		if(this.highLevel==0) this.highLevel = -23;	// system file default
		
		this.duration = Util.getIntFromJson(jsonObject, "duration");
		if(this.duration==0) this.duration = 10000;	// system file default
		
		this.jobType=Util.getIntFromJson(jsonObject, "jobType");
		// Bit 0 of jobType enables low detection and bit 1 high detection, so 3 enables both and 0
		// neither.
		if((jobType & 0x01)==0x01) this.detectLow=true; // low loud
		if((jobType & 0x02)==0x02) this.detectHigh=true; // high loud
	
	}
}

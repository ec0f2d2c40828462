/*
 * Entry point that takes one job definition as JSON, runs the audio check on its file and prints a
 * JSON reply. The constructor parses the job and prepares an error reply. RunQC then loads the
 * config file, creates the log folder, configures Logback from a template and runs the analysis
 * through QcRunner. The reply either wraps the checker's output with the job's identity fields and
 * code 0000, or is the prepared error reply with code 0001. Settings' static fields carry the
 * executable folder and log folder between these steps, so RunQC must follow the constructor.
 */
package kr.co.dalrolix.audioqc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SJAudioQC {
	protected final Logger Log = LoggerFactory.getLogger(this.getClass());
	JobInfo jobinfo;
	String jsonArg;
	String jsonOut;
	/**
	 * Reply with code 0001, returned on each failure after the job JSON parsed; it stays null when
	 * parsing failed, and so does RunQC's result.
	 */
	String jsonError;

	static String readFile(String path, Charset encoding) throws IOException
	{
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, encoding);
	}
	
	public SJAudioQC( String jsonarg, String config_path)
	{
		this.jsonArg = jsonarg;
		// Set first because Settings.readSetting and QcRunner both build paths from it.
		Settings.exe_path=config_path;
		Log.info("job defintion received ......");
		Log.debug(jsonarg);

		try {
			this.jobinfo = new JobInfo(jsonarg);
		} catch (Exception e) {
			Log.error("error in job definition json",e);
			return;
		}
		
		this.jsonError = "{\"jobSeq\":" + this.jobinfo.jobSeq + ", \"contentId\":\""
				+ this.jobinfo.contentId + "\", \"fileId\":\"" + this.jobinfo.fileId + "\", \"componentType\":\""
				+ this.jobinfo.componentType+ "\", \"code\":\"0001" + "\"}";
	}

	public String RunQC()
	{
		if(this.jobinfo == null) return jsonError;
		Settings set = new Settings();
		try {
			set.readSetting();
		} catch (IOException e) {
			System.out.println("error - check configuration file");
			return	jsonError;
		} catch (ParseException e) {
			System.out.println("configuration file parsing error");
			return	jsonError;
		} catch (Exception e) {
			System.out.println("illegal configuration file");
			return jsonError;
		}
	
 		// Create log output folder
		if (!Util.prepareFolder(Settings.log_output_folder)) {
			System.out.println("can not create working folder : " +  Settings.log_output_folder);
			return jsonError;
		}

		try {
			// The template is looked up under /resources on the classpath first, and otherwise at
			// the classpath root, where it is read as a plain file through its URL path.
			URL url = getClass().getResource("/resources/logback_template.xml");
			String xml;
			if(url == null) {
				ClassLoader classLoader = getClass().getClassLoader();
				File file = new File(classLoader.getResource("logback_template.xml").getFile());
				xml = readFile( file.getPath(),
						StandardCharsets.UTF_8 );
				
			} else {
				InputStream templateInputStream = getClass().getResourceAsStream("/resources/logback_template.xml");
				StringBuilder resultStringBuilder = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(templateInputStream));
					String line;
					while ((line = br.readLine()) != null) {
						
						resultStringBuilder.append(line).append('\n');
					}
					br.close();
				} catch (IOException e) {
					Log.error("error - log preparation");
					return jsonError;
				}
				xml = resultStringBuilder.toString();
			}
			
			// Fills the template's two placeholders so Logback writes to the folder named in the
			// config file and the fixed log file name.
			String logcnf = xml.replace("${LOG_FOLDER}", Settings.log_output_folder);
			logcnf = logcnf.replace("${LOG_FILE}",SystemConstants.LOG_FILE);
			
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			try {
			    JoranConfigurator configurator = new JoranConfigurator();
			    configurator.setContext(context);
			    // Call context.reset() to clear any previous configuration, e.g. default 
			    // configuration. For multi-step configuration, omit calling context.reset().
			    context.reset(); 
			    configurator.doConfigure(new ByteArrayInputStream( logcnf.getBytes() ));

		        } catch (JoranException je) {
			    // StatusPrinter will handle this
		        }
		    // Configuration problems are printed to the console rather than thrown, and any
		    // failure in log setup is only logged, so the analysis still runs.
		    StatusPrinter.printInCaseOfErrorsOrWarnings(context);
		}
		catch(Exception e) {
			Log.error("error - log preparation");
		}

		// execute
		this.run(this.jsonArg);
	
		// AnalysisFile sets jsonOut on each path, either to the result or to jsonError.
		return jsonOut;
	}
	
	void run(String json) {

		long startTime = System.currentTimeMillis();
		Log.info("start anaysis file......");
	
		this.AnalysisFile();
	
		long endTime = System.currentTimeMillis();
		long elapsed = endTime-startTime;
		Log.info("job has finished - (" +  elapsed/1000.0 + " secs)");
	}
	
	
	void AnalysisFile()
	{	
		QcRunner runner = new QcRunner(this.jobinfo);
		String	errcode = "0000";
		
		String json = runner.analysis();
		if(json!=null) {
			// The checker's stdout is inserted verbatim between the identity fields and the code
			// field, so it is spliced in as raw JSON member text, not as a quoted string.
			this.jsonOut = "{\"jobSeq\":" + this.jobinfo.jobSeq + ", \"contentId\":\""
			+ this.jobinfo.contentId + "\", \"fileId\":\"" + this.jobinfo.fileId + "\", \"componentType\":\""
			+ this.jobinfo.componentType + "\", " + json + ", \"code\":\"" + errcode + "\"}" ;
		}
		else {
			this.jsonOut = jsonError;
		}
		Log.debug(this.jsonOut);
	}
	
	public static void main(String[] args){
		if(args.length>0) {
			// The configuration file and the checker executable are looked for in the current
			// working directory.
			SJAudioQC audioqc = new SJAudioQC(args[0], Paths.get(".").toAbsolutePath().normalize().toString());
			System.out.println(audioqc.RunQC());
		}
		else {
			System.out.println("no argument.");
		}
	}

}

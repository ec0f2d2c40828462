/*
 * Runs the external SJAudioChecker program on one job's file and returns its standard output as
 * text. The command line is built from the JobInfo detection flags, levels and duration. The
 * executable is found under Settings.exe_path. Stdout is read to the end and kept only when the
 * exit status is zero; otherwise the result is null.
 */
package kr.co.dalrolix.audioqc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QcRunner {
	protected final Logger Log = LoggerFactory.getLogger(this.getClass());
	private final JobInfo jobInfo;
	
	QcRunner(JobInfo jobInfo){
		this.jobInfo=jobInfo;
	}
	
	String analysis() {
		
		List<String> args = new ArrayList<String>();
		// Settings.exe_path must be set before this call; SJAudioQC's constructor sets it.
		args.add(Settings.exe_path+"/SJAudioChecker");
		
		args.add("-i"); args.add(this.jobInfo.filePath);
		
		if(this.jobInfo.detectHigh) {
			args.add("-u"); args.add( "-U"); args.add(String.valueOf(this.jobInfo.highLevel));
		}
		if(this.jobInfo.detectLow) {
			args.add("-l"); args.add( "-L"); args.add(String.valueOf(this.jobInfo.lowLevel));
		}
		// A duration is passed only when a detector is on, so with jobType 0 the command is just
		// the executable, -i and the path.
		if(this.jobInfo.detectLow || this.jobInfo.detectHigh) {
			args.add("-d"); args.add( String.valueOf(this.jobInfo.duration));
		}
		ProcessBuilder pb= new ProcessBuilder(args);
		// Stderr is not read, so it is discarded; left in a pipe it could fill up and stall the child.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		
		StringBuilder builder = new StringBuilder();
		// Starts non-zero so an interrupted wait yields null, the same as a failed run.
		int exit=1;
		try {
			Process proc = pb.start();
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(proc.getInputStream()));
			String line = reader.readLine();
			while (line != null) {
				// Lines are joined with no separator, so multi-line output becomes one string.
				builder.append(line);
				line = reader.readLine();
			}
			reader.close();
		
			try {
				proc.waitFor();
				exit = proc.exitValue();
			} catch (InterruptedException e) {
				Log.error("anaysis interrupted",e);
			}
		} catch(IOException e) {
			Log.error("executing SJAudioChecker failed.",e);
			return null;
		}
		
		if(exit!=0) return null;
		else return builder.toString();
	}
}

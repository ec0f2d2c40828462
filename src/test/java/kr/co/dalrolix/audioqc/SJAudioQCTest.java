/*
 * Tests run SJAudioQC end to end and check how JobInfo reads jobs. Before each test, a fresh
 * temporary folder gets a config file and an executable copy of the checker stub. That folder path
 * is passed to SJAudioQC along with a job JSON, and the JSON string returned by RunQC is parsed
 * and checked. The tests cover detected loudness spans, the log file, a checker that writes a lot
 * to stderr, failure replies and JobInfo defaults.
 */
package kr.co.dalrolix.audioqc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SJAudioQCTest {
	@TempDir
	Path folder;

	@BeforeEach
	void prepare() throws Exception {
		// log_folder sends the log to a "log" subfolder, which the first test reads back to find
		// the reply.
		Files.writeString(folder.resolve(SystemConstants.CONFIG_FILE),
				"{\"log_folder\":\"" + folder.resolve("log") + "\"}");
		// The stderr test swaps this copy for a wrapper script. setExecutable is set explicitly
		// because Files.copy does not promise to keep file attributes.
		Path checker = Files.copy(Paths.get("stubs/SJAudioChecker"), folder.resolve("SJAudioChecker"));
		checker.toFile().setExecutable(true);
	}

	/**
	 * jobType is a bit mask, as the last test shows: 1 detects low level, 2 detects high level, so
	 * 3 detects both and 0 detects neither.
	 */
	static String job(String filePath, int jobType) {
		return "{\"jobSeq\":7, \"contentId\":\"C1\", \"fileId\":\"F1\", \"componentType\":\"audio\", \"filePath\":\""
				+ filePath + "\", \"jobType\":" + jobType + ", \"lowLevel\":-60, \"highLevel\":-20, \"duration\":1000}";
	}

	// 16-bit mono 8 kHz: 1.5 s of silence, then 1.5 s of a half-scale 440 Hz tone.
	File writeWav() throws Exception {
		// 8000 samples a second for 3 seconds at 2 bytes each gives 48000 bytes; the array starts
		// as zeros, which is the silent part.
		byte[] data = new byte[8000 * 3 * 2];
		// Starts at sample 12000, which is 1.5 s.
		for(int i = 8000 * 3 / 2; i < 8000 * 3; i++) {
			short v = (short)(16000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Low byte first, to match the little-endian format (bigEndian false) below.
			data[2 * i] = (byte)v;
			data[2 * i + 1] = (byte)(v >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = folder.resolve("test.wav").toFile();
		// The length is given in frames, 24000, not in bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, 8000 * 3),
				AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	@Test
	void runQcReportsLowAndHighSpansAndLogsTheReply() throws Exception {
		String reply = new SJAudioQC(job(writeWav().getPath(), 3), folder.toString()).RunQC();
		JSONObject json = (JSONObject)new JSONParser().parse(reply);
		assertEquals("0000", json.get("code"));
		assertEquals(7L, json.get("jobSeq"));
		assertEquals("F1", json.get("fileId"));
		JSONArray lowLoud = (JSONArray)json.get("lowLoud");
		JSONArray highLoud = (JSONArray)json.get("highLoud");
		assertEquals(1, lowLoud.size());
		assertEquals(1, highLoud.size());
		JSONObject low = (JSONObject)lowLoud.get(0);
		JSONObject high = (JSONObject)highLoud.get(0);
		// Spans are in milliseconds: the silence sits below -60 from 0 to 1500, and the tone sits
		// above -20 from 1500 to 3000.
		assertEquals(0L, low.get("start"));
		assertEquals(1500L, low.get("end"));
		assertEquals(1500L, high.get("start"));
		assertEquals(3000L, high.get("end"));
		String log = Files.readString(folder.resolve("log").resolve(SystemConstants.LOG_FILE));
		assertTrue(log.contains(reply));
	}

	@Test
	void checkerDiagnosticsOnStderrDoNotStallTheRun() throws Exception {
		// The wrapper writes 200000 bytes to stderr and then runs the real checker. If stderr were
		// never read, the pipe would fill and the run would block, so the timeout bounds the test.
		Files.move(folder.resolve("SJAudioChecker"), folder.resolve("checker"));
		Files.writeString(folder.resolve("SJAudioChecker"), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\n"
				+ "exec \"$(dirname \"$0\")/checker\" \"$@\"\n");
		folder.resolve("SJAudioChecker").toFile().setExecutable(true);
		String wav = writeWav().getPath();
		String reply = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new SJAudioQC(job(wav, 0), folder.toString()).RunQC());
		assertEquals("0000", ((JSONObject)new JSONParser().parse(reply)).get("code"));
	}

	@Test
	void failureRepliesKeepTheIds() throws Exception {
		// A missing audio file still gives a reply that echoes jobSeq and contentId.
		String reply = new SJAudioQC(job(folder.resolve("missing.wav").toString(), 3), folder.toString()).RunQC();
		JSONObject json = (JSONObject)new JSONParser().parse(reply);
		assertEquals("0001", json.get("code"));
		assertEquals(7L, json.get("jobSeq"));
		assertEquals("C1", json.get("contentId"));

		// A config without log_folder makes the run fail with 0001.
		Files.writeString(folder.resolve(SystemConstants.CONFIG_FILE), "{\"logs\":\"x\"}");
		reply = new SJAudioQC(job(writeWav().getPath(), 3), folder.toString()).RunQC();
		assertEquals("0001", ((JSONObject)new JSONParser().parse(reply)).get("code"));

		// A job that cannot be parsed returns null, since there are no ids to echo.
		assertNull(new SJAudioQC("not json", folder.toString()).RunQC());
	}

	@Test
	void jobInfoDefaultsAndJobTypeBits() throws Exception {
		// A lowLevel of 0 gets the same default as an absent key, -90.
		JobInfo info = new JobInfo("{\"jobType\":1, \"lowLevel\":0}");
		assertEquals(-90, info.lowLevel);
		assertEquals(-23, info.highLevel);
		assertEquals(10000, info.duration);
		assertTrue(info.detectLow);
		assertFalse(info.detectHigh);
		info = new JobInfo("{\"jobType\":2}");
		assertFalse(info.detectLow);
		assertTrue(info.detectHigh);
		// 256 has neither bit 1 nor bit 2 set.
		info = new JobInfo("{\"jobType\":256}");
		assertFalse(info.detectLow || info.detectHigh);
	}
}

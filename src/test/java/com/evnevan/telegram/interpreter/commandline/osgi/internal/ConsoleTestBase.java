package com.evnevan.telegram.interpreter.commandline.osgi.internal;

import com.evnevan.connect.application.radio.RadioKey;
import com.evnevan.utils.hex.HexString;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

// Starts the built bundle as the README does and types commands into its console.
public abstract class ConsoleTestBase {

	protected static final String KEY = "000102030405060708090A0B0C0D0E0F";
	// one meter's records, unencrypted and in AES-128 mode 5 with KEY
	protected static final String RADIO = "18 44 2D 2C 78 56 34 12 01 04 7A 2A 00 00 00 04 06 39 30 00 00 02 5A 2C 01";
	protected static final String ENCRYPTED = "1E 44 2D 2C 78 56 34 12 01 04 7A 2A 00 10 05 FD 5B E3 4F 37 EC 62 61 B6 EB 62 2C E1 5A BB 17";

	// Types each command, then exit and y, with KEY set; returns what the console printed.
	protected static String console(String... commands) throws Exception {
		// Output goes to a file, so a full pipe cannot stall the child process.
		File out = File.createTempFile("console", ".txt");
		out.deleteOnExit();
		// -clean drops cached framework state, so each run loads the current build.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + RadioKey.KEYS_PROPERTY + "=" + KEY,
				"-jar", "target/runtime/org.eclipse.osgi.jar", "-clean", "-console").redirectErrorStream(true).redirectOutput(out).start();
		// The y answers the question that exit asks, so the framework stops by itself.
		process.getOutputStream().write((String.join("\n", commands) + "\nexit\ny\n").getBytes());
		process.getOutputStream().close();
		// waitFor gives up after 60 s, and destroyForcibly then ends a process that is still
		// running.
		process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		return Files.readString(out.toPath());
	}

	protected static void assertPrinted(String out, String... texts) {
		for (int i = 0; i < texts.length; i++)
			assertTrue(out, out.contains(texts[i]) && !out.contains("gogo: "));
	}

	protected static byte[] bytes(String hex) throws Exception {
		return new HexString(hex).getByteArray();
	}
}

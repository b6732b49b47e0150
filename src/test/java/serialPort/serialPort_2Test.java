/*
 * Tests serialPort_2 against a Python process that serves the serial device. Class setup starts
 * that process and waits for its first output line, and teardown kills it. Most tests call main in
 * this JVM and read its static log, while runIn runs the program as a child JVM to check how
 * config.properties picks the port.
 */
package serialPort;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class serialPort_2Test {
	/**
	 * Shared by every test, so it must be running before any test calls main.
	 */
	static Process card;

	@BeforeClass
	public static void startCard() throws Exception {
		card = new ProcessBuilder("python3", "stubs/card.py").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// the stand-in prints its line once /dev/ttyCARD0 is linked
		assertNotNull(new BufferedReader(new InputStreamReader(card.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.destroy();
		// Waits until the process has exited before the test class finishes.
		card.waitFor();
	}

	@Test(timeout = 20000)
	public void commandIsSentAndCardResponseLogged() {
		serialPort_2.main(new String[]{"0xA5,0x10,0x01,0x45,0x3E"});
		assertTrue(serialPort_2.log, serialPort_2.log.contains("CardResponse:a5 10 1 45 3e"));
		// an answer that starts with a zero byte ends the reads too
		serialPort_2.main(new String[]{"0x00,0x01,0x10,0x21"});
		// The leading zero byte does not show up in the logged reply.
		assertTrue(serialPort_2.log, serialPort_2.log.contains("CardResponse:1 10 21 "));
	}

	// runs the program in a folder that holds the given config.properties, or none
	static String runIn(String config) throws Exception {
		Path dir = Files.createTempDirectory("card");
		if (config != null) Files.write(dir.resolve("config.properties"), config.getBytes());
		// Passes this JVM's classpath so the child loads the same compiled classes.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "serialPort.serialPort_2",
				"0xA5,0x10,0x01,0x45,0x3F").directory(dir.toFile()).redirectErrorStream(true).start();
		// The \A delimiter makes next() return all of the child's output as one token, read until
		// the child closes its stream.
		return new Scanner(p.getInputStream()).useDelimiter("\\A").next();
	}

	@Test(timeout = 20000)
	public void portIsTakenOnlyFromANamedConfigLine() throws Exception {
		// Comment and blank lines are skipped, and the one named line becomes the port.
		assertTrue(runIn("# card\nPTY Device\n\n").contains("Selected Port:PTY Device"));
		// With no config file, the program prints that no port was found.
		String out = runIn(null);
		assertTrue(out, out.contains("No such physicall port found"));
	}

	@Test(timeout = 20000)
	public void wrongChecksumIsNotSent() {
		serialPort_2.main(new String[]{"0xA5,0x10,0x01,0x45,0x3F"});
		assertTrue(serialPort_2.log, serialPort_2.log.contains("InvalidCommand:false"));
	}

	@Test
	public void verifyMessageChecksCrcOfAllButLastTwoBytes() {
		assertTrue(serialPort_2.verifyMessage(new byte[]{0x01, 0x02, 0x13, 0x73}));
		// Changing only the last byte makes the check fail, and a single byte is too short to
		// pass.
		assertFalse(serialPort_2.verifyMessage(new byte[]{0x01, 0x02, 0x13, 0x74}));
		assertFalse(serialPort_2.verifyMessage(new byte[]{0x01}));
		assertTrue(serialPort_2.verifyMessage(new byte[]{0x02, 0x35, 0x00, (byte) 0x94}));
	}
}

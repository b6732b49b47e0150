package serialPort;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// main leaves the port open after an invalid command, so that run goes last (by name)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class serialPort_2Test {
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
		card.waitFor();
	}

	@Test(timeout = 20000)
	public void commandIsSentAndCardResponseLogged() {
		serialPort_2.main(new String[]{"0xA5,0x10,0x01,0x45,0x3E"});
		assertTrue(serialPort_2.log, serialPort_2.log.contains("CardResponse:a5 10 1 45 3e"));
	}

	@Test(timeout = 20000)
	public void wrongChecksumIsNotSent() {
		serialPort_2.main(new String[]{"0xA5,0x10,0x01,0x45,0x3F"});
		assertTrue(serialPort_2.log, serialPort_2.log.contains("InvalidCommand:false"));
	}

	@Test
	public void verifyMessageChecksCrcOfAllButLastTwoBytes() {
		assertTrue(serialPort_2.verifyMessage(new byte[]{0x01, 0x02, 0x13, 0x73}));
		assertFalse(serialPort_2.verifyMessage(new byte[]{0x01, 0x02, 0x13, 0x74}));
		assertFalse(serialPort_2.verifyMessage(new byte[]{0x01}));
		assertTrue(serialPort_2.verifyMessage(new byte[]{0x02, 0x35, 0x00, (byte) 0x94}));
	}
}

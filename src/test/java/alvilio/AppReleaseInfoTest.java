/*
 * Runs the release info main with "-t" while System.out writes into a UTF-8 buffer, then checks
 * that the project, version and build lines appear.
 */
package alvilio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void showText() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			AppReleaseInfo.main(new String[] {"-t"});
		} finally {
			// Restored in finally, so a failing main still leaves later output on the console.
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out, out.contains("Project: AlviLio"));
		assertTrue(out, out.contains("Version: TS-3.2.0"));
		assertTrue(out, out.contains("Build number: 1141"));
		assertTrue(out, out.contains("Build host: jenkins 10.10.8.68"));
	}
}

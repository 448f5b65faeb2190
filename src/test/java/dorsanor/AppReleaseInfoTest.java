/*
 * Runs AppReleaseInfo.main with "-t" and checks that the captured standard output holds the
 * project, version and build number lines.
 */
package dorsanor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void printsTheReleaseDataAsText() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// With autoflush, everything main prints reaches the buffer; the finally block puts the
		// real System.out back even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("Project: DorsaNor"));
		assertTrue(text, text.contains("Version: TS-3.2.0"));
		assertTrue(text, text.contains("BuildNumber: 1141"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the descriptor's language properties pick the English or French texts. */
public class LanguageTest {

	static String text(String name) throws Exception {
		return (String) Harness.of(Harness.get("strings"), name);
	}

	static String memoryText(int from, int length) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			b.append((char) Harness.mem(from + i));
		}
		return b.toString();
	}

	/** Starts with runtime localisation on; the host reports the locale's language. */
	static void startIn(java.util.Locale locale) throws Exception {
		// The default locale is set before the start, because the host reports its language.
		java.util.Locale.setDefault(locale);
		// The default language is English, and only en and fr are available, so any other locale
		// falls back to English.
		Harness.start(Harness.LARGE, "NAMCO-DEFAULT-LANGUAGE: en", "NAMCO-RUNTIME-LOCALIZE: Y",
				"NAMCO-AVAILABLE-LANGUAGES: en,fr");
		Harness.waitForTitle();
	}

	@Test
	public void frenchFromTheLocaleWhenAvailable() throws Exception {
		startIn(java.util.Locale.FRANCE);
		assertEquals("Quitter", text("quitText"));
		// the score heading in memory is patched for French
		assertEquals("@@RECORD@@", memoryText(0x3715, 10));
		// The tile at 0x43D1 is patched along with the heading.
		assertEquals('E', Harness.mem(0x43D1));
	}

	@Test
	public void defaultLanguageWhenTheLocaleIsNotAvailable() throws Exception {
		startIn(java.util.Locale.GERMANY);
		assertEquals("Quit", text("quitText"));
		assertTrue(!memoryText(0x3715, 10).equals("@@RECORD@@"));
		assertEquals('H', Harness.mem(0x43D1));
	}
}

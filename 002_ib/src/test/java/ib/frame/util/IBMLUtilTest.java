/*
 * Checks that convertHtml2Ibml wraps its output in an XML declaration and an IBML root, with the
 * title and the given subject in head. b, i, br and font map to bold, italic, br and font, each
 * styled run in its own text element, and entities stay escaped. saveIbml2File must write EUC-KR
 * bytes, and the stream overload must close its input when a read fails.
 */
package ib.frame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBMLUtilTest
{
	@Test
	void convertsHtmlToIbml() throws Exception
	{
		String html = "<html><head><title>t</title></head><body>Hi <b>bold <i>both</i></b><br>"
				+ "<font color=\"#993333\">red</font></body></html>";

		String ibml = IBMLUtil.convertHtml2Ibml("subj", html).toString();

		assertEquals("<?xml version=\"1.0\" encoding=\"euc-kr\"?><IBML xmlns=\"http://www.msgvendor.example/IBML\" "
				+ "xsi:schemaLocation=\"http://www.msgvendor.example/IBML IBML.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<head><text>t</text><subject>subj</subject></head><body><text>Hi </text>"
				+ "<text><bold>bold <italic>both</italic></bold></text><br />"
				+ "<text><font color=\"#993333\">red</font></text></body></IBML>", ibml);
	}

	/** Korean text, text with an ampersand or angle bracket, and a font without a color */
	@Test
	void convertsKoreanEscapedTextAndPlainFont() throws Exception
	{
		// The subject holds a raw ampersand and the body holds already-escaped entities; both come
		// out as &amp; and &lt;. With no title, head holds only the subject.
		String ibml = IBMLUtil.convertHtml2Ibml("Q&A", "<html><head></head><body><b>안녕 Q&amp;A 1 &lt; 2</b><font>plain</font></body></html>")
				.toString();

		assertTrue(ibml.endsWith("<head><subject>Q&amp;A</subject></head><body><text><bold>안녕 Q&amp;A 1 &lt; 2</bold></text>"
				+ "<text>plain</text></body></IBML>"), ibml);
	}

	@Test
	void savesInTheDeclaredEucKr(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("a.ibml");
		IBMLUtil.saveIbml2File("<text>안녕</text>", file.toString());

		// Decoding as EUC-KR gives the text back only if the file was written in that charset.
		assertEquals("<text>안녕</text>", new String(Files.readAllBytes(file), "EUC-KR"));
	}

	@Test
	void closesTheStreamWhenReadingFails() throws Exception
	{
		AtomicBoolean closed = new AtomicBoolean();
		// Every read throws, so conversion fails on its first read and only close() shows whether
		// the stream was released.
		InputStream failing = new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("read failed");
			}

			public void close()
			{
				closed.set(true);
			}
		};

		assertThrows(SysException.class, () -> IBMLUtil.convertHtml2Ibml(failing));
		assertTrue(closed.get());
	}
}

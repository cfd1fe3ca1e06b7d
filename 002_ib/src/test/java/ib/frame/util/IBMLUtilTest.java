package ib.frame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
}

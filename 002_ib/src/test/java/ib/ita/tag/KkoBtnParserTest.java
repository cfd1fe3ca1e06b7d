package ib.ita.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ib.frame.exception.IBException;

import org.junit.jupiter.api.Test;

class KkoBtnParserTest
{
	/**
	 * Button JSON of any shape reaches the tag unchanged; blank text means no buttons, and text
	 * that is not JSON fails the row (IBException, code E999).
	 */
	@Test
	void buttonsPassThroughBlankIsNoneBadJsonFails() throws Exception
	{
		KkoBtnParser parser = new KkoBtnParser();
		ItaTag tag = new ItaTag(0);
		// The button object is nested under attachment.button unchanged, the unknown field "x"
		// included.
		tag.setAttachment(parser.parseDataWithJSON("{\"type\":\"WL\",\"name\":\"a\",\"x\":1}"));
		// A tag built with index 0 prints "Db Index" as the string "0".
		assertEquals("{\"Db Index\":\"0\",\"attachment\":{\"button\":{\"type\":\"WL\",\"name\":\"a\",\"x\":1}}}", tag.toJson());

		// Blank text gives null, meaning no buttons.
		assertNull(parser.parseDataWithJSON("  "));
		// Truncated JSON fails with code E999.
		assertEquals("E999", assertThrows(IBException.class, () -> parser.parseDataWithJSON("[{\"name\":")).getCode());
	}
}

/*
 * Checks that find is true when any added pattern matches somewhere in the text and that an
 * invalid pattern throws on add. The pattern list is shared, so clear on one instance empties it
 * for every instance.
 */
package ib.ita.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class IBRegExTest
{
	@Test
	void findsAnyRegisteredPatternInTheText()
	{
		IBRegEx regEx = new IBRegEx();
		regEx.clear();
		assertFalse(regEx.find("신용관광대출"));

		regEx.add("성인.*광고");
		regEx.add("신용.*대출");
		assertTrue(regEx.find("오늘 신용관광대출 안내"));
		assertFalse(regEx.find("대출 신용"));
		assertThrows(PatternSyntaxException.class, () -> regEx.add("(open"));

		// the list is shared by all instances
		new IBRegEx().clear();
		assertFalse(regEx.find("성인 광고"));
	}
}

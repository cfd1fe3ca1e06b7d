package ib.ita.tag;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import ib.frame.exception.IBException;

/**
 * Turns a row's kko_btn_info into the Attachment that ItaTag carries. The parsed JSON goes through
 * unchanged as the buttons (usually a list of name/type/url_* objects, see KkoBtnInfo).
 */
public class KkoBtnParser
{
	/**
	 * Blank text gives null (no buttons). Text that is not JSON throws IBException, which fails
	 * the row.
	 */
	public Attachment parseDataWithJSON(String kkoBtnInfo) throws IBException
	{
		// A null kkoBtnInfo throws NullPointerException here, not IBException.
		if (kkoBtnInfo.trim().isEmpty())
		{
			return null;
		}

		JsonElement buttons;
		try
		{
			// Gson reports malformed JSON as an unchecked exception, so RuntimeException is caught
			// and turned into the row failure.
			buttons = JsonParser.parseString(kkoBtnInfo);
		}
		catch (RuntimeException e)
		{
			throw new IBException("kko_btn_info is not JSON: " + e.getMessage(), e);
		}

		Attachment attachment = new Attachment();
		attachment.setButtons(buttons);
		return attachment;
	}
}

// Stand-in for the install4j API: a text field bound to an installer variable; form script 10 (001_part) re-initializes it.
package com.install4j.runtime.beans.formcomponents;

import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;

public class TextfieldComponent implements FormComponent
{
	private final Context context;
	private final String variableName;
	private String text;

	public TextfieldComponent(Context context, String variableName)
	{
		this.context = context;
		this.variableName = variableName;
		initalize();
	}

	/** Shows the current value of the bound variable (empty when it is not set). The name is spelt as the scripts call it. */
	public void initalize()
	{
		Object value = context.getVariable(variableName);
		text = value == null ? "" : value.toString();
	}

	public String getText()
	{
		return text;
	}
}

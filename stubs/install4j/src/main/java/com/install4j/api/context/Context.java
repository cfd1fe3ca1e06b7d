// Stand-in for the install4j API: the installer's context as the form scripts (001_part) use it - named variables and screens by id.
package com.install4j.api.context;

import java.util.HashMap;
import java.util.Map;

public class Context
{
	private final Map<String, Object> variables = new HashMap<>();
	private final Map<String, Object> screens = new HashMap<>();

	public Object getVariable(String name)
	{
		return variables.get(name);
	}

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	/** True when the variable is Boolean.TRUE or the text "true" (any case); a missing variable is false. */
	public boolean getBooleanVariable(String name)
	{
		return Boolean.parseBoolean(String.valueOf(variables.get(name)));
	}

	/** The screen with that id, or null. */
	public Object getScreenById(String id)
	{
		return screens.get(id);
	}

	/** The installer's side: puts a screen on the installer under its id. */
	public void addScreen(String id, Object screen)
	{
		screens.put(id, screen);
	}
}

// Stand-in for the install4j API: the components of one installer form, looked up by id by the form scripts (001_part).
package com.install4j.api.formcomponents;

import java.util.HashMap;
import java.util.Map;

public class FormEnvironment
{
	private final Map<String, FormComponent> components = new HashMap<>();

	/** The component with that id, or null. */
	public FormComponent getFormComponentById(String id)
	{
		return components.get(id);
	}

	/** The installer's side: puts a component on the form under its id. */
	public void addFormComponent(String id, FormComponent component)
	{
		components.put(id, component);
	}
}

// Stand-in for the install4j API: a screen that holds a form; the form scripts (001_part) reach its components through it.
package com.install4j.api.screens;

import com.install4j.api.formcomponents.FormEnvironment;

public interface FormPanelContainer
{
	FormEnvironment getFormEnvironment();
}

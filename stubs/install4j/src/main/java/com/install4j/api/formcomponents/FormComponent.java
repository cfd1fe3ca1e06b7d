// Stand-in for the install4j API: a component on an installer form, as the form scripts (001_part) take it.
package com.install4j.api.formcomponents;

public interface FormComponent
{
}

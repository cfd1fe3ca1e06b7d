// Stand-in for the install4j API: the base class of the generated form scripts (001_part), which the installer runs through evaluate.
package com.install4j.runtime.installer.helper;

public abstract class Script
{
	/** Runs the script body; the parameters depend on where the script sits on the form. */
	protected abstract Object evaluate(Object[] parameters) throws Exception;
}

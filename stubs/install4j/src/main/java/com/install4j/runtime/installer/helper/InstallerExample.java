// Stand-in for the install4j installer program: an example run of the database form scripts (001_part) without the real installer.
// It sits in Script's package because evaluate is protected; the scripts (default package) must be on the class path.
package com.install4j.runtime.installer.helper;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.FormPanelContainer;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;

public class InstallerExample
{
	/** The database screen (id 1505) with its port field (id 1507), as script 10 looks them up. */
	static class FormScreen implements InstallerScreen, FormPanelContainer
	{
		private final FormEnvironment formEnvironment = new FormEnvironment();

		public FormEnvironment getFormEnvironment()
		{
			return formEnvironment;
		}
	}

	static final String[] VARIABLES = { "hdnDBType", "edtDBIP", "edtDBPort", "edtDBName", "edtDBDriver", "edtDBUrl",
		"chkIta", "hdnSender", "hdnReceiver", "hdnCollector", "hdnDistributor" };

	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err.println("usage: InstallerExample <Oracle|MSSQL2000|MSSQL2005|MySQL|MariaDB|PostgreSQL|Tibero|DB2> <ip> <db name> <chkIta true|false>");
			System.exit(1);
		}
		InstallerContext context = new InstallerContext();
		context.setVariable("edtDBIP", args[1]);
		context.setVariable("edtDBName", args[2]);
		context.setVariable("chkIta", Boolean.valueOf(args[3]));
		FormScreen screen = new FormScreen();
		TextfieldComponent portField = new TextfieldComponent(context, "edtDBPort");
		screen.getFormEnvironment().addFormComponent("1507", portField);
		context.addScreen("1505", screen);

		// The database combo box changed: its new value is the chosen name (the combo box itself is not modelled, so null).
		run("I4jScript_Internal_10", context, null, screen.getFormEnvironment(), args[0]);
		run("I4jScript_Internal_11", context, screen, screen.getFormEnvironment());
		run("I4jScript_Internal_12", context, screen);

		for (String name : VARIABLES)
		{
			System.out.println(name + "=" + context.getVariable(name));
		}
		System.out.println("port field shows " + portField.getText());
	}

	static Object run(String scriptClass, Object... parameters) throws Exception
	{
		Script script = (Script)Class.forName(scriptClass).getDeclaredConstructor().newInstance();
		return script.evaluate(parameters);
	}
}

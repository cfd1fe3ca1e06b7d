/*
 * Checks three installer scripts by calling their evaluate method with a parameter array that
 * starts with an InstallerContext, then asserting on the context variables they leave. Script 10
 * turns a database name into a type code and default port, and also writes the port into a text
 * field it reaches through registered screen and component ids. Scripts 9 and 11 copy one checkbox
 * into four flags. Script 12 builds a JDBC driver class and URL from type, host, port and database
 * name.
 */
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.FormPanelContainer;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;

class I4jScriptTest
{
	/**
	 * Common shape of the evaluate methods, so scripts 9 and 11 can be looped over as method
	 * references.
	 */
	interface Eval
	{
		Object evaluate(Object[] parameters) throws Exception;
	}

	@Test
	void script10SetsTypeAndPortOfEachDatabase() throws Exception
	{
		InstallerContext context = new InstallerContext();
		FormEnvironment env = new FormEnvironment();
		// The field is registered as component "1507" on screen "1505". The bare-context case
		// below shows that script 10 fails to find the field without that screen.
		TextfieldComponent portField = new TextfieldComponent(context, "edtDBPort");
		env.addFormComponent("1507", portField);
		FormPanelContainer screen = () -> env;
		context.addScreen("1505", screen);
		// Each row holds a name, the expected type code and the expected port. For example,
		// "Tibero" must give type "6" and port "8629".
		String[][] cases = { { "Oracle", "1", "1521" }, { "MSSQL2000", "2", "1433" }, { "MSSQL2005", "25", "1433" }, { "MySQL", "3", "3306" },
			{ "MariaDB", "4", "3306" }, { "PostgreSQL", "5", "5432" }, { "Tibero", "6", "8629" }, { "DB2", "7", "50000" } };
		for (String[] c : cases)
		{
			// One context is shared by every case, so a later case sees what earlier ones left
			// behind.
			new I4jScript_Internal_10().evaluate(new Object[] { context, null, env, c[0] });
			assertEquals(c[1], context.getVariable("hdnDBType"), c[0]);
			assertEquals(c[2], context.getVariable("edtDBPort"), c[0]);
			// The port must reach the text field as well as the variable.
			assertEquals(c[2], portField.getText(), c[0]);
		}
		// Unknown names (matching is case-sensitive) leave type and port as they were; null throws.
		for (String name : new String[] { "Sybase", "mariadb" })
		{
			new I4jScript_Internal_10().evaluate(new Object[] { context, null, env, name });
			// "7" and "50000" come from the last row of the loop above, which the shared context
			// still holds.
			assertEquals("7", context.getVariable("hdnDBType"), name);
			assertEquals("50000", context.getVariable("edtDBPort"), name);
		}
		assertThrows(NullPointerException.class, () -> new I4jScript_Internal_10().evaluate(new Object[] { context, null, env, null }));

		// Without the port field's screen the lookup fails; that is only rethrown on Windows, after the variables are set.
		InstallerContext bare = new InstallerContext();
		// env still holds the field, but bare has no screen "1505" to find it through.
		Object[] parameters = { bare, null, env, "MariaDB" };
		if (Util.isWindows())
		{
			assertThrows(Exception.class, () -> new I4jScript_Internal_10().evaluate(parameters));
		}
		else
		{
			assertDoesNotThrow(() -> new I4jScript_Internal_10().evaluate(parameters));
		}
		// Both branches end with the port variable set, so the variable is written before the
		// field lookup.
		assertEquals("3306", bare.getVariable("edtDBPort"));
	}

	@Test
	void scripts9And11SetTheFourFlagsFromChkIta() throws Exception
	{
		// Index 0 is script 9 and index 1 is script 11, as the assertion message shows.
		Eval[] scripts = { new I4jScript_Internal_9()::evaluate, new I4jScript_Internal_11()::evaluate };
		for (int i = 0; i < scripts.length; i++)
		{
			for (boolean on : new boolean[] { true, false })
			{
				InstallerContext context = new InstallerContext();
				context.setVariable("chkIta", on);
				// The checkbox is stored as a Boolean, but each flag must come back as the string
				// "1" or "0".
				assertEquals(Boolean.TRUE, scripts[i].evaluate(new Object[] { context, null, null }));
				for (String flag : new String[] { "hdnSender", "hdnReceiver", "hdnCollector", "hdnDistributor" })
				{
					assertEquals(on ? "1" : "0", context.getVariable(flag), (i == 0 ? "9 " : "11 ") + flag + " " + on);
				}
			}
		}
	}

	@Test
	void script12BuildsDriverAndUrlOfEachType() throws Exception
	{
		// Shorthand for the URL prefix, the host:port made from edtDBIP and edtDBPort, and the
		// query suffix shared by two rows.
		String h = "jdbc:", a = "127.0.0.1:1000", q = "?useUnicode=true&noAccessToProcedureBodies=true";
		String[][] cases = { { "1", "1", "oracle.jdbc.driver.OracleDriver", h + "oracle:thin:@" + a + ":itadb" },
			{ "2", "2", "com.microsoft.jdbc.sqlserver.SQLServerDriver", h + "microsoft:sqlserver://" + a + ";SelectMethod=cursor;DatabaseName=itadb" },
			{ "25", "2", "com.microsoft.sqlserver.jdbc.SQLServerDriver", h + "sqlserver://" + a + ";SelectMethod=cursor;DatabaseName=itadb" },
			{ "3", "3", "org.gjt.mm.mysql.Driver", h + "mysql://" + a + "/itadb" + q },
			{ "4", "4", "org.mariadb.jdbc.Driver", h + "mariadb://" + a + "/itadb" + q },
			{ "5", "5", "org.postgresql.Driver", h + "postgresql://" + a + "/itadb" },
			{ "6", "6", "com.tmax.tibero.jdbc.TbDriver", h + "tibero:thin:@" + a + ":itadb" },
			{ "7", "7", "com.ibm.db2.jcc.DB2Driver", h + "db2://" + a + "/itadb" },
			{ "8", "8", "before", "before" }, { null, null, "before", "before" } };
		for (String[] c : cases)
		{
			// A fresh context per case, so the "before" values show whether a variable was left
			// unwritten.
			InstallerContext context = new InstallerContext();
			context.setVariable("hdnDBType", c[0]);
			context.setVariable("edtDBIP", "127.0.0.1");
			context.setVariable("edtDBPort", "1000");
			context.setVariable("edtDBName", "itadb");
			context.setVariable("edtDBDriver", "before");
			context.setVariable("edtDBUrl", "before");
			new I4jScript_Internal_12().evaluate(new Object[] { context, null });
			assertEquals(c[1], context.getVariable("hdnDBType"), c[0]);
			assertEquals(c[2], context.getVariable("edtDBDriver"), c[0]);
			assertEquals(c[3], context.getVariable("edtDBUrl"), c[0]);
		}
	}
}

/*
 * Turns the database product chosen in a form component into a numeric type code in hdnDBType and
 * a default port in edtDBPort, then re-initializes text field 1507 on screen 1505 so it shows the
 * new port. evaluate unpacks the parameter array in the fixed order context, component,
 * environment, new value and returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.FormPanelContainer;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_10 extends Script {

	/**
	 * newValue must be non-null because toString is called on it. A value that matches no branch
	 * leaves both variables unchanged, but the field is still re-initialized.
	 */
	private void eval(Context context, FormComponent formComponent, FormEnvironment formEnvironment, Object newValue) throws Exception {
		if (newValue.toString().equals("Oracle")) { /* Oracle */
			context.setVariable("hdnDBType", "1"); //Oracle
			context.setVariable("edtDBPort", "1521");
		}
		else if (newValue.toString().equals("MSSQL2000")) {
			context.setVariable("hdnDBType", "2"); //SQL Server MS JDBC Driver
			context.setVariable("edtDBPort", "1433");
		}
		else if (newValue.toString().equals("MSSQL2005")) { /* SQL Server JDBC Driver */
			// Code 25 is read by the driver-and-URL script, which picks the newer SQL Server
			// driver and then rewrites hdnDBType to 2.
			context.setVariable("hdnDBType", "25");
			context.setVariable("edtDBPort", "1433");
		}
		else if (newValue.toString().equals("MySQL")) { /* MySQL */
			context.setVariable("hdnDBType", "3"); //MySQL
			context.setVariable("edtDBPort", "3306");
		}
		else if (newValue.toString().equals("MariaDB")) { /* MariaDB */
			context.setVariable("hdnDBType", "4");
			context.setVariable("edtDBPort", "3306");
		}
		else if (newValue.toString().equals("PostgreSQL")) { /* PostgreSQL */
			context.setVariable("hdnDBType", "5");
			context.setVariable("edtDBPort", "5432");
		}
		else if (newValue.toString().equals("Tibero")) { /* Tibero */
			context.setVariable("hdnDBType", "6");
			context.setVariable("edtDBPort", "8629");
		}
		else if (newValue.toString().equals("DB2")) { /* DB2 */
			context.setVariable("hdnDBType", "7");
			context.setVariable("edtDBPort", "50000");
		}
		
		
		// Re-initialize the port text field so it shows the new default; errors are only rethrown on Windows
		try {
			// If the screen or the component has a different type, the cast fails and control goes
			// to the catch below.
			FormPanelContainer formPanel = (FormPanelContainer)context.getScreenById("1505");
			FormEnvironment formEnv = formPanel.getFormEnvironment();
			TextfieldComponent tbc = (TextfieldComponent)formEnv.getFormComponentById("1507");
			tbc.initalize();
		} catch (Exception e) {
			if (Util.isWindows()) throw e;
		}
	}

    protected Object evaluate(Object[] parameters) throws Exception {
        eval((Context)parameters[0], (FormComponent)parameters[1], (FormEnvironment)parameters[2], parameters[3]);
        return null;
    }
}

/*
 * Derives the JDBC driver class name and connection URL from hdnDBType, edtDBIP, edtDBPort and
 * edtDBName, and stores them in edtDBDriver and edtDBUrl. It relies on hdnDBType and edtDBPort
 * having been set earlier, as the database-selection script does. A type code that matches no
 * branch leaves both outputs as they were. evaluate casts the first two parameters and returns
 * null.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_12 extends Script {

	private void eval(InstallerContext context, InstallerScreen currentScreen) throws Exception {
		// Putting the literal first means an unset hdnDBType matches nothing instead of throwing.
		if ("1".equals(context.getVariable("hdnDBType"))) { /* Oracle */
			context.setVariable("edtDBDriver", "oracle.jdbc.driver.OracleDriver");
			// The Oracle thin form joins host, port and name with colons. For example, host db1,
			// port 1521 and name orcl give jdbc:oracle:thin:@db1:1521:orcl. Any unset variable is
			// concatenated as the text null.
			context.setVariable("edtDBUrl", "jdbc:oracle:thin:@" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ":" + context.getVariable("edtDBName"));
		}
		else if ("2".equals(context.getVariable("hdnDBType"))) { /* SQL Server MS JDBC Driver */
			context.setVariable("edtDBDriver", "com.microsoft.jdbc.sqlserver.SQLServerDriver");
			context.setVariable("edtDBUrl", "jdbc:microsoft:sqlserver://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ";SelectMethod=cursor;DatabaseName=" + context.getVariable("edtDBName"));
		}
		else if ("25".equals(context.getVariable("hdnDBType"))) { /* SQL Server JDBC Driver */
			// Code 25 is rewritten to 2, so later steps see a single SQL Server code. Running this
			// script again without a new selection then takes the older-driver branch above.
			context.setVariable("hdnDBType", "2");
			context.setVariable("edtDBDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
			context.setVariable("edtDBUrl", "jdbc:sqlserver://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ";SelectMethod=cursor;DatabaseName=" + context.getVariable("edtDBName"));
		}
		else if ("3".equals(context.getVariable("hdnDBType"))) { /* MySQL */
			context.setVariable("edtDBDriver", "org.gjt.mm.mysql.Driver");
			// The MySQL and MariaDB URLs append fixed connection options after the database name.
			context.setVariable("edtDBUrl", "jdbc:mysql://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName") + "?useUnicode=true&noAccessToProcedureBodies=true");
		}
		else if ("4".equals(context.getVariable("hdnDBType"))) { /* MariaDB */
			context.setVariable("edtDBDriver", "org.mariadb.jdbc.Driver");
			context.setVariable("edtDBUrl", "jdbc:mariadb://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName") + "?useUnicode=true&noAccessToProcedureBodies=true");
		}
		else if ("5".equals(context.getVariable("hdnDBType"))) { /* PostgreSQL */
			context.setVariable("edtDBDriver", "org.postgresql.Driver");
			context.setVariable("edtDBUrl", "jdbc:postgresql://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName"));
		}
		else if ("6".equals(context.getVariable("hdnDBType"))) { /* Tibero */
			context.setVariable("edtDBDriver", "com.tmax.tibero.jdbc.TbDriver");
			context.setVariable("edtDBUrl", "jdbc:tibero:thin:@" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ":" + context.getVariable("edtDBName"));
		}
		else if ("7".equals(context.getVariable("hdnDBType"))) { /* DB2 */
			context.setVariable("edtDBDriver", "com.ibm.db2.jcc.DB2Driver");
			context.setVariable("edtDBUrl", "jdbc:db2://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName"));
		}
	}

    protected Object evaluate(Object[] parameters) throws Exception {
        eval((InstallerContext)parameters[0], (InstallerScreen)parameters[1]);
        return null;
    }
}

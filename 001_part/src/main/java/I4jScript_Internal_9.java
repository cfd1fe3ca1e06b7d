/*
 * Writes "1" into hdnSender, hdnReceiver, hdnCollector and hdnDistributor when chkIta is checked,
 * and "0" otherwise. evaluate then wraps the constant true result with PrimitiveWrapper.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_9 extends Script {

	private boolean eval(InstallerContext context, InstallerScreen currentScreen, FormEnvironment formEnvironment) throws Exception {
		context.setVariable("hdnSender", (context.getBooleanVariable("chkIta") ? "1" : "0"));
		context.setVariable("hdnReceiver", (context.getBooleanVariable("chkIta") ? "1" : "0"));
		context.setVariable("hdnCollector", (context.getBooleanVariable("chkIta") ? "1" : "0"));
		context.setVariable("hdnDistributor", (context.getBooleanVariable("chkIta") ? "1" : "0"));
		return true;
	}

    protected Object evaluate(Object[] parameters) throws Exception {
        // The parameter order is context, screen, form environment; any other order fails the
        // casts.
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0], (InstallerScreen)parameters[1], (FormEnvironment)parameters[2]));
    }
}

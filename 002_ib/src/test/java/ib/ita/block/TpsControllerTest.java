package ib.ita.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.conf.IBConfiguration;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TpsControllerTest
{
	@Test
	void noThrottlingAfterTheConfiguredEndTime() throws Exception
	{
		// The ita.cf properties are shared by the whole JVM; the saved copy is put back in
		// finally.
		Properties ita = IBConfiguration.getInstance("ita.cf").getProperties();
		Properties saved = (Properties) ita.clone();
		TpsController tps;
		try
		{
			ita.setProperty("tpsc.ita.use", "1");
			ita.setProperty("tpsc.ita.unitpersec", "1/1");
			ita.setProperty("tpsc.ita.starttime", "00:00");
			// sending hours end at the start of the current hour
			ita.setProperty("tpsc.ita.endtime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:00")));
			// Settings are read at construction, so restoring them afterwards leaves tps as built.
			tps = new TpsController("ITA");
		}
		finally
		{
			ita.clear();
			ita.putAll(saved);
		}
		// The current time is past the end time, so execute must not wait.
		tps.checkRuntime();
		long t0 = System.currentTimeMillis();
		// Three calls at 1/1 inside the hours would take about two seconds.
		for (int i = 0; i < 3; i++)
		{
			tps.execute();
		}
		// inside the hours, 1/1 holds each message until its second is over
		assertTrue(System.currentTimeMillis() - t0 < 500);
	}
}

package org.acra.sender;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does an app's part: sets the form URI, then sends the report of a caught exception, with a native
 * dump when -Ddump names a file. Run as the README says:
 * mvn -q test -Dtest=SendReportExample -DformUri=http://127.0.0.1:PORT/ -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class SendReportExample {
	@Test
	public void sendReport() throws Exception {
		ACRA.getConfig().setFormUri(System.getProperty("formUri"));
		CrashReportData report = new CrashReportData();
		try {
			throw new IllegalStateException("Example crash");
		} catch (IllegalStateException e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			report.put(ReportField.STACK_TRACE, trace.toString());
		}
		if (System.getProperty("dump") != null) {
			report.put(ReportField.CRASH_DUMP, System.getProperty("dump"));
		}
		new HttpSenderEx(new HttpSenderEx.HttpFileUploadListener() {
			public void onRequestProgress(int code) {
				System.out.println("progress " + code);
			}

			public void onRequestError(int error) {
				System.out.println("error " + error);
			}
		}).send(report);
	}
}

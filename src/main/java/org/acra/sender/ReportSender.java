package org.acra.sender;

import org.acra.collector.CrashReportData;

/**
 * Takes crash reports and sends them on.
 */
public interface ReportSender {
	void send(CrashReportData report) throws ReportSenderException;
}

package org.acra;

/**
 * The fields of a crash report.
 */
public enum ReportField {
	/** A Java crash's stack trace. */
	STACK_TRACE,
	/** The path of a native crash's dump file. */
	CRASH_DUMP
}

/*
 * Stores a crash report as a map keyed by ReportField and turns it into a JSON object whose keys
 * are the enum constant names.
 */
package org.acra.collector;

import java.util.EnumMap;
import java.util.Map;

import org.acra.ReportField;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A crash report: each field's value.
 */
public class CrashReportData extends EnumMap<ReportField, String> {
	public CrashReportData() {
		super(ReportField.class);
	}

	public String getProperty(ReportField key) {
		return get(key);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// EnumMap iterates in enum declaration order, so STACK_TRACE is put before CRASH_DUMP.
		for (Map.Entry<ReportField, String> entry : entrySet()) {
			json.put(entry.getKey().name(), entry.getValue());
		}
		return json;
	}
}

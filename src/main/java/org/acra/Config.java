package org.acra;

/**
 * The crash reporting settings: where reports are posted and in what format.
 */
public class Config {
	private String mFormUri;

	public String formUri() {
		return mFormUri;
	}

	public void setFormUri(String formUri) {
		mFormUri = formUri;
	}

	/**
	 * HttpSenderEx posts the report as JSON.
	 */
	public String reportType() {
		return "JSON";
	}
}

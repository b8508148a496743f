/*
 * Endpoint URLs are decoded once, when the class is first loaded, and then shared as constants.
 */
package unnamed;

public class ServiceUrls {
	public static final String firstServiceUrl = AppUtils
			.decodeBase64("aHR0cDovL2RhdGFhcHBtb2JpLmNvWa8SbS9zOC9wcm94eS9nZXRMeXJpYy9MaXN0THlyaWM/dHJhY2s9");
	public static final String secondServiceUrl = AppUtils
			.decodeBase64("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zWa8SOC9wcm94eS9nZXRMeXJpYy9EZXRhaWxzTHlyaWM/dXJsPQ==");
	/**
	 * This constant and the two after it use decodeBase64Stripped; their inputs contain the same
	 * marker that DeviceRegistrar.stripMarker removes.
	 */
	public static final String settingsUrl = AppUtils
			.decodeBase64Stripped("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zOC9Wa8ShcGkvU2VydmljZXMvQXBwL2pzb24vYWRtb2Q/cGFja2FnZT0=");
	public static final String pageStreamLinksUrl = AppUtils
			.decodeBase64Stripped("aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbXA0L2FwaS9TZXJ2aWNlcy9Zb3V0dWJlLWa8S0xpbmtNcDQ=");
	public static final String infoStreamLinksUrl = AppUtils
			.decodeBase64Stripped("aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbXA0L2FwaS9TZXJ2aWNWa8Slcy9Zb3V0dWJlL0xpbmtNcDRJbmZv");
}

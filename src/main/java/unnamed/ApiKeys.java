/*
 * Holds public static, reassignable strings for the Google OAuth authorization-code flow and
 * YouTube access: stored key names, client identity, redirect, grant type, the auth and token
 * endpoints, and scope lists.
 */
package unnamed;

/**
 * Shared Google OAuth/YouTube endpoint and scope constants.
 */
public class ApiKeys
{
	public static String authCodeKey = "authCode";
	public static String authProfileKey = "authProfile";
	public static String clientId = "YOUR_CLIENT_ID";
	public static String clientSecret = "YOUR_CLIENT_SECRET";
	public static String redirectUri = "http://localhost";
	public static String grantType = "authorization_code";
	public static String tokenUrl = "https://accounts.google.com/o/oauth2/token";
	public static String authUrl = "https://accounts.google.com/o/oauth2/auth";
	public static String youtubeScopes = "https://www.googleapis.com/auth/youtube%20https://www.googleapis.com/auth/youtube.force-ssl%20https://www.googleapis.com/auth/youtubepartner";
	/**
	 * Built once at class load by appending youtubeScopes after a %20-encoded space, so
	 * reassigning youtubeScopes later leaves this value unchanged.
	 */
	public static String userInfoScopes = "https://www.googleapis.com/auth/userinfo.email%20https://www.googleapis.com/auth/userinfo.profile%20" + youtubeScopes;

}

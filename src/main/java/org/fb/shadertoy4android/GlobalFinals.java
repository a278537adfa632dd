package org.fb.shadertoy4android;

/**
 * switches
 * 
 */
public interface GlobalFinals {

	/**
	 * Constants read by other classes. A change takes effect only after rebuilding.
	 */
	public static final boolean gf_isDemo = false;
	public static final boolean gf_doLog = true;
	public static final boolean gf_doLogI = true;
	public static final boolean gf_doLogE = true;
	
	public static final boolean gf_useJni = true;
	
	// server address
	public static final String  gf_hscServer = "http://hsc-server.example";
	// Shadertoy web API; the system property shadertoy.server points the app at another server
	public static final String  gf_shadertoyServer = System.getProperty("shadertoy.server", "https://www.shadertoy.com");
	
}

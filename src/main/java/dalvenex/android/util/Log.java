/*
 * Forwards debug, info and error messages, optionally with a throwable, to the Android logger only
 * while the constant DEBUG is true; otherwise every call does nothing.
 */
package dalvenex.android.util;

public class Log {
	public static final boolean DEBUG = true;
	
	public static void d(String aTag, String aMessage){
		if(DEBUG){
			android.util.Log.d(aTag, aMessage);
		}
	}

	public static void i(String aTag, String aMessage){
		if(DEBUG){
			android.util.Log.i(aTag, aMessage);
		}
	}

	public static void e(String aTag, String aMessage){
		if(DEBUG){
			android.util.Log.e(aTag, aMessage);
		}
	}

	public static void e(String aTag, String aMessage, Throwable e){
		if(DEBUG){
			android.util.Log.e(aTag, aMessage, e);
		}
	}
}

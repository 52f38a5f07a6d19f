// Stand-in for the JPush push service's JPushInterface. No push server is reached: it records
// the alias and tags the app registers (readable by tests through the static fields), and names
// the extra under which a notification's JSON reaches the activity it opens.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Calls the callback synchronously on the caller's thread, always with code 0, whereas JPush
 * reports an alias-and-tag result later, after its server answers, and can report failure codes.
 */
public class JPushInterface {

	/** Intent extra holding a notification's extra JSON. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/** The alias in force; "" means none. */
	public static String alias;
	/** The tags in force; empty means none. */
	public static Set<String> tags;
	static boolean debugMode;
	static boolean initialized;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialized = true;
	}

	/** Nothing to count: the stand-in keeps no usage statistics. */
	public static void onResume(Context context) {
	}

	/** Nothing to count: the stand-in keeps no usage statistics. */
	public static void onPause(Context context) {
	}

	/**
	 * Sets the alias and the tags. A null argument leaves that one as it was; "" clears the alias
	 * and an empty set the tags. The callback, if any, is told 0 (success).
	 */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags,
			TagAliasCallback callback) {
		if (newAlias != null)
			alias = newAlias;
		if (newTags != null)
			tags = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		if (callback != null)
			callback.gotResult(0, alias, tags);
	}
}

// Stand-in for JPush's TagAliasCallback: told the outcome of JPushInterface.setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** responseCode 0 means the alias and tags were set; alias and tags are those now in force. */
	void gotResult(int responseCode, String alias, Set<String> tags);
}

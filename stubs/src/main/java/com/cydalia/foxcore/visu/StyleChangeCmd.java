/*
 * Stand-in for the host's StyleChangeCmd (host server API, not published): a style change from the
 * visu editor. objIds is a ';' list of page ids, or of object ids on keyPageId, or "pages" or "objects".
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;

public class StyleChangeCmd {

	public String objIds;
	public String keyPageId;
	public String propKey;
	public String propVal;
	public FoxNode visuNode;
}

/*
 * Stores one string property under the key ".orig", leading dot included, with a matching setter,
 * getter and abstract callback.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractGhost extends FoxNode {

	protected void updatePropertyOrig(String orig) {
		setProperty(".orig", orig);
	}
	
	public abstract void onPropertyOrig(String orig);

	protected String getPropertyOrig() {
		return getString(property(".orig"));
	}

}

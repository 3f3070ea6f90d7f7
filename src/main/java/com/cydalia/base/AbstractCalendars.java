/*
 * A FoxNode subclass that adds no members of its own.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractCalendars extends FoxNode {

}

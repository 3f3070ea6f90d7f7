/*
 * Adds nothing to FoxNode; it only serves as an abstract base type for subclasses.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractUsers extends FoxNode {

}

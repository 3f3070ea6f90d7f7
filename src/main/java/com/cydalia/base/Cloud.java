/*
 * Cloud node that adds nothing to what AbstractCloud supplies.
 */
package com.cydalia.base;

public class Cloud extends AbstractCloud {

}

/*
 * Adds no members of its own; all behavior comes from AbstractUsers.
 */
package com.cydalia.base;

public class Users extends AbstractUsers {
}

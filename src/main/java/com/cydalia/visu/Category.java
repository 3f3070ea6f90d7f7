/*
 * Concrete category node that gives each AbstractCategory property callback an empty body, so
 * changes to id, type, list and base cause no action here.
 */
package com.cydalia.visu;

public class Category extends AbstractCategory {

    /**
     * Nothing is set up at start, so cleanup has nothing to release.
     */
    public void init() {

    }

    public void cleanup() {

    }

    @Override
    public void onPropertyId(int id) {
        // not needed
    }

    @Override
    public void onPropertyType(int typeEnum) {
        // not needed
    }

    @Override
    public void onPropertyList(String list) {
        // not needed
    }

    @Override
    public void onPropertyBase(String base) {
        // not needed
    }
}

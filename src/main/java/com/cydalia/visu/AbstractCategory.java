package com.cydalia.visu;

import com.cydalia.foxcore.base.FoxNode;

/**
 * Node holding a category's id, type, list and base properties. Each setter writes the value under
 * a fixed key, and subclasses receive changes through the onProperty methods.
 */
public abstract class AbstractCategory extends FoxNode {
    // ENUMs

    // type
    public static final int ENUM_TYPE_LIST_VIEW = 0;
    public static final int ENUM_TYPE_GRAPHICAL_VIEW = 1;
    public static final int ENUM_TYPE_LIST_GRAPH_VIEW = 2;
    public static final int ENUM_TYPE_GRAPH_LIST_VIEW = 3;
    public static final int ENUM_TYPE_INTERCOM = 4;
    public static final int ENUM_TYPE_SECURITY = 5;
    public static final int ENUM_TYPE_MULTIMEDIA = 6;

    public AbstractCategory() {
    }

    /**
     * @property ID of the category
     */
    protected void updatePropertyId(int id) {
        setProperty("id", id);
    }

    public abstract void onPropertyId(int id);

    protected int getPropertyId() {
        return getInt(property("id"));
    }

    /**
     * @property Specifies the type of the category
     * @enum 0 ENUM_TYPE_LIST_VIEW
     * @enum 1 ENUM_TYPE_GRAPHICAL_VIEW
     * @enum 2 ENUM_TYPE_LIST_GRAPH_VIEW
     * @enum 3 ENUM_TYPE_GRAPH_LIST_VIEW
     * @enum 4 ENUM_TYPE_INTERCOM
     * @enum 5 ENUM_TYPE_SECURITY
     * @enum 6 ENUM_TYPE_MULTIMEDIA
     */
    protected void updatePropertyType(int typeEnum) {
        setProperty("type", typeEnum);
    }

    public abstract void onPropertyType(int typeEnum);

    protected int getPropertyType() {
        // type is read with getEnum, while id is read with getInt.
        return getEnum(property("type"));
    }

    /**
     * @property list of the category
     */
    protected void updatePropertyList(String list) {
        setProperty("list", list);
    }

    public abstract void onPropertyList(String list);

    protected String getPropertyList() {
        return getString(property("list"));
    }

    /**
     * @property base of the category
     */
    protected void updatePropertyBase(String base) {
        setProperty("base", base);
    }

    public abstract void onPropertyBase(String base);

    protected String getPropertyBase() {
        return getString(property("base"));
    }

}

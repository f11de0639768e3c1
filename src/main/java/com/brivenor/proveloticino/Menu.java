package com.brivenor.proveloticino;

import java.util.List;

/**
 * An entry of the main screen's menu, as the server sends it. Its labels and icon are those of
 * Category, so the label follows the same language rule.
 */
public class Menu extends Category {
    String color;
    String icon_selected;
    boolean active;
    List<Menu> children;

    public String getLabelLang() {
        return getLabel();
    }

    public String getColor() {
        return color;
    }

    public String getIcon_selected() {
        return icon_selected;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Menu> getChildren() {
        return children;
    }
}

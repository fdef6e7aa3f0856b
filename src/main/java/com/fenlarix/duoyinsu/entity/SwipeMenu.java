package com.fenlarix.duoyinsu.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that one row of a SwipeMenuListView shows when it slides open, in the order added.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}

package com.sylera.mars.adapters;

/**
 * A town or district of the price service: its name as shown and its id for the price query.
 */
public class RegionItem {

    private final String name;
    private final String id;

    public RegionItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}

package com.valrinex.faspex.client.sdklite.data;

/**
 * A storage location on the Faspex server that packages can be sent from
 */
public class StorageLocation {

    private final String id;
    private final String name;

    public StorageLocation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "StorageLocation{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}

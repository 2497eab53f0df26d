package com.videogo.openapi.bean;

/**
 * A cloud area (/api/area/list).
 */
public class EZAreaInfo {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

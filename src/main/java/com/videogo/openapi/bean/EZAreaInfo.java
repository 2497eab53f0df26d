package com.videogo.openapi.bean;

/**
 * A cloud area (/api/area/list).
 */
public class EZAreaInfo {
}

/*
 * Wraps one shared Gson instance. toJson writes any object, and the two fromJson forms read into
 * either a Class or a generic Type. On a syntax error they log it and return null instead of
 * throwing.
 */
package com.oblatix.opensdk.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Gson wrapper; a parse failure gives null.
 */
public class JsonUtils {

    /**
     * Gson instances are thread-safe, so one static copy serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            LogUtil.printErrStackTrace("JsonUtils", e);
            return null;
        }
    }

    /**
     * The Type form keeps generic arguments, such as a TypeToken for a List of beans, which a
     * plain Class loses.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            LogUtil.printErrStackTrace("JsonUtils", e);
            return null;
        }
    }
}

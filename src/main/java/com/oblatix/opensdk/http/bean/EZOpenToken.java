package com.oblatix.opensdk.http.bean;

/**
 * An ezopen token of the app key (/api/token/ezopen/get).
 */
public class EZOpenToken {
}

package com.videogo.openapi.bean;

/**
 * The account's user info (/api/user/getUserInfo).
 */
public class EZUserInfo {
}

package com.videogo.openapi.bean;

/**
 * A voice message left on a device (/api/message/leaves/get).
 */
public class EZLeaveMessage {
}

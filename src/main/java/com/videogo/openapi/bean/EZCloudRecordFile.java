package com.videogo.openapi.bean;

/**
 * A record file stored in the cloud (/api/cloud/files/get).
 */
public class EZCloudRecordFile {
}

// Stand-in for the Baidu face SDK (a device SDK that no registry serves): the liveness action type.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    HeadLeft,
    HeadRight
}

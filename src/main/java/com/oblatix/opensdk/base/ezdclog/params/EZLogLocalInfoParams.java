package com.oblatix.opensdk.base.ezdclog.params;

/**
 * The phone's details, reported once to the log upload.
 */
public class EZLogLocalInfoParams {
    public String OS;
    public String PhoneType;
}

// Stand-in for the Amazon APS SDK (not served here): MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}

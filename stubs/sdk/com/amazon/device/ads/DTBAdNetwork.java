// Stand-in for the Amazon APS SDK (not served here): mediation networks.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}

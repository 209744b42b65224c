// Stand-in for the Amazon APS SDK (not served here): a bid for one slot.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String slotUuid;

    DTBAdResponse(String slotUuid) {
        this.slotUuid = slotUuid;
    }
}

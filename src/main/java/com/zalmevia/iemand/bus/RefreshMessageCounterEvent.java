/*
 * Empty marker class, posted on the default EventBus when a message notification arrives.
 */
package com.zalmevia.iemand.bus;

public class RefreshMessageCounterEvent {

    public RefreshMessageCounterEvent() {

    }

}

/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.zalmevia.iemand.bus;

public class LoadAverageRatingEvent {

    public LoadAverageRatingEvent() {

    }

}

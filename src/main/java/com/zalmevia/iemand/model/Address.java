package com.zalmevia.iemand.model;

/**
 * An address found for a postcode and house number. Not stored.
 */
public class Address {

    private String city;
    private String houseNumber;
    private String street;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}

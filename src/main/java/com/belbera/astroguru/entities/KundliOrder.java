package com.belbera.astroguru.entities;

/**
 * Order record for a kundli report purchase, stored under users/<userKey>/orders. The public
 * fields and no-arg constructor let it be rebuilt field by field from the database.
 */
public class KundliOrder {
    public String primaryEmailId;
    public String firstName;
    public String emailId;
    public String gender;
    public String lob;
    public String currency;
    /**
     * Not a constructor parameter: every order built here carries "KundliOrder".
     */
    public String type = "KundliOrder";
    public int orderNumber;
    public int dayOfBirth;
    public int monthOfBirth;
    public int yearOfBirth;
    public int hourOfBirth;
    public int minuteOfBirth;
    /**
     * Boxed, so coordinates and price can be null where the int birth fields default to 0.
     */
    public Double lat;
    public Double lon;
    public Double price;
    /**
     * Holds the time its OrderDate was built, not the time the order was stored.
     */
    public OrderDate orderDate;
    public String path;
    public String status;
    public String txnId;

    public KundliOrder() {}

    public KundliOrder(String primaryEmailId, String firstName, String emailId, String gender, String lob,
                       String currency, int orderNumber, int dayOfBirth, int monthOfBirth, int yearOfBirth,
                       int hourOfBirth, int minuteOfBirth, Double lat, Double lon, Double price,
                       OrderDate orderDate, String path, String status, String txnId) {
        this.primaryEmailId = primaryEmailId;
        this.firstName = firstName;
        this.emailId = emailId;
        this.gender = gender;
        this.lob = lob;
        this.currency = currency;
        this.orderNumber = orderNumber;
        this.dayOfBirth = dayOfBirth;
        this.monthOfBirth = monthOfBirth;
        this.yearOfBirth = yearOfBirth;
        this.hourOfBirth = hourOfBirth;
        this.minuteOfBirth = minuteOfBirth;
        this.lat = lat;
        this.lon = lon;
        this.price = price;
        this.orderDate = orderDate;
        this.path = path;
        this.status = status;
        this.txnId = txnId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getLob() {
        return lob;
    }

    public int getDayOfBirth() {
        return dayOfBirth;
    }

    public int getMonthOfBirth() {
        return monthOfBirth;
    }

    public int getYearOfBirth() {
        return yearOfBirth;
    }

    public int getHourOfBirth() {
        return hourOfBirth;
    }

    public int getMinuteOfBirth() {
        return minuteOfBirth;
    }

    public String getPath() {
        return path;
    }

    public String getStatus() {
        return status;
    }

    public String getTxnId() {
        return txnId;
    }
}

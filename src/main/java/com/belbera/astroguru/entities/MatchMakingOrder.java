/*
 * Holds one match-making order. It covers the buyer's contact and payment details, each partner's
 * name, birth place text, birth date and time, and birth coordinates, and adds a price, an order
 * date and result text. Every field is public and also has a getter and setter. The empty
 * constructor leaves most fields at their defaults. The full constructor sets every field except
 * type and starts result as an empty string.
 */
package com.belbera.astroguru.entities;

public class MatchMakingOrder {
    public String primaryEmailId;
    public String emailId;
    public String phoneNum;
    public String currency;
    /**
     * The field initializer runs for both constructors and neither overwrites it, so type stays
     * "MatchMakingOrder" unless setType changes it.
     */
    public String type = "MatchMakingOrder";
    public String status;
    public String txnId;
    public String feedback;
    public String datamodel;
    public String boysname;
    public String boyslob;
    public String girlsname;
    public String girlslob;

    /**
     * The date and time fields are plain ints, so an unset value reads as 0, not null; no range or
     * base is enforced.
     */
    public int boysDay;
    public int boysMonth;
    public int boysYear;
    public int boysHour;
    public int boysMinute;

    public int girlsDay;
    public int girlsMonth;
    public int girlsYear;
    public int girlsHour;
    public int girlsMinute;

    /**
     * result is an empty string after the full constructor but null after the empty one.
     */
    public String result;

    /**
     * The coordinates and price are boxed Doubles, so unlike the int fields they can be null.
     */
    public Double boyslat;
    public Double boyslon;
    public Double girlslat;
    public Double girlslon;
    public Double price;
    public OrderDate orderDate;

    /**
     * Leaves every reference null except type and every int at 0.
     */
    public MatchMakingOrder() {}

    /**
     * Many adjacent parameters share a type, such as the five boy's date and time ints or the four
     * coordinate Doubles. Swapping two of them still compiles, so callers must keep to the order:
     * contact and payment strings, names and birth places, boy's date and time, girl's date and
     * time, coordinates, price, orderDate.
     */
    public MatchMakingOrder(String primaryEmailId, String emailId, String phoneNum, String currency, String status,
                            String txnId, String feedback, String datamodel, String boysname, String boyslob,
                            String girlsname, String girlslob, int boysDay, int boysMonth, int boysYear,
                            int boysHour, int boysMinute, int girlsDay, int girlsMonth, int girlsYear,
                            int girlsHour, int girlsMinute, Double boyslat, Double boyslon, Double girlslat,
                            Double girlslon, Double price, OrderDate orderDate) {
        this.primaryEmailId = primaryEmailId;
        this.emailId = emailId;
        this.phoneNum = phoneNum;
        this.currency = currency;
        this.status = status;
        this.txnId = txnId;
        this.feedback = feedback;
        this.datamodel = datamodel;
        this.boysname = boysname;
        this.boyslob = boyslob;
        this.girlsname = girlsname;
        this.girlslob = girlslob;
        this.boysDay = boysDay;
        this.boysMonth = boysMonth;
        this.boysYear = boysYear;
        this.boysHour = boysHour;
        this.boysMinute  = boysMinute;
        this.girlsDay  = girlsDay;
        this.girlsMonth=girlsMonth;
        this.girlsYear= girlsYear;
        this.girlsHour= girlsHour;
        this.girlsMinute= girlsMinute;
        this.boyslat = boyslat;
        this.boyslon  = boyslon;
        this.girlslat= girlslat;
        this.girlslon= girlslon;
        this.price = price;
        this.orderDate = orderDate;
        // Only this constructor sets result, so a reader can expect empty text rather than null
        // when the order was built through it.
        this.result = "";

    }

    public String getType() {
        return type;
    }

    /**
     * The one way to replace the default type marker.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getPrimaryEmailId() {
        return primaryEmailId;
    }

    public void setPrimaryEmailId(String primaryEmailId) {
        this.primaryEmailId = primaryEmailId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public void setDatamodel(String datamodel) {
        this.datamodel = datamodel;
    }

    public int getBoysDay() {
        return boysDay;
    }

    public void setBoysDay(int boysDay) {
        this.boysDay = boysDay;
    }

    public int getBoysMonth() {
        return boysMonth;
    }

    public void setBoysMonth(int boysMonth) {
        this.boysMonth = boysMonth;
    }

    public int getBoysYear() {
        return boysYear;
    }

    public void setBoysYear(int boysYear) {
        this.boysYear = boysYear;
    }

    public int getBoysHour() {
        return boysHour;
    }

    public void setBoysHour(int boysHour) {
        this.boysHour = boysHour;
    }

    public int getBoysMinute() {
        return boysMinute;
    }

    public void setBoysMinute(int boysMinute) {
        this.boysMinute = boysMinute;
    }

    public int getGirlsDay() {
        return girlsDay;
    }

    public void setGirlsDay(int girlsDay) {
        this.girlsDay = girlsDay;
    }

    public int getGirlsMonth() {
        return girlsMonth;
    }

    public void setGirlsMonth(int girlsMonth) {
        this.girlsMonth = girlsMonth;
    }

    public int getGirlsYear() {
        return girlsYear;
    }

    public void setGirlsYear(int girlsYear) {
        this.girlsYear = girlsYear;
    }

    public int getGirlsHour() {
        return girlsHour;
    }

    public void setGirlsHour(int girlsHour) {
        this.girlsHour = girlsHour;
    }

    public int getGirlsMinute() {
        return girlsMinute;
    }

    public void setGirlsMinute(int girlsMinute) {
        this.girlsMinute = girlsMinute;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The coordinate and price getters can return null; unboxing that result into a primitive
     * double throws NullPointerException.
     */
    public Double getBoyslat() {
        return boyslat;
    }

    public void setBoyslat(Double boyslat) {
        this.boyslat = boyslat;
    }

    public Double getBoyslon() {
        return boyslon;
    }

    public void setBoyslon(Double boyslon) {
        this.boyslon = boyslon;
    }

    public Double getGirlslat() {
        return girlslat;
    }

    public void setGirlslat(Double girlslat) {
        this.girlslat = girlslat;
    }

    public Double getGirlslon() {
        return girlslon;
    }

    public void setGirlslon(Double girlslon) {
        this.girlslon = girlslon;
    }

    public String getBoysname() {
        return boysname;
    }

    public void setBoysname(String boysname) {
        this.boysname = boysname;
    }

    public String getBoyslob() {
        return boyslob;
    }

    public void setBoyslob(String boyslob) {
        this.boyslob = boyslob;
    }

    public String getGirlsname() {
        return girlsname;
    }

    public void setGirlsname(String girlsname) {
        this.girlsname = girlsname;
    }

    public String getGirlslob() {
        return girlslob;
    }

    public void setGirlslob(String girlslob) {
        this.girlslob = girlslob;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public OrderDate getOrderDate() {
        return orderDate;
    }

    /**
     * Stores the reference as given, so later changes to that OrderDate object show through this
     * order.
     */
    public void setOrderDate(OrderDate orderDate) {
        this.orderDate = orderDate;
    }



}

package com.belvorix.im.entity;

/**
 * A monthly card of product/getProductList. days is what is left of a bought card (0 when none),
 * expire_discount is set when an expired card may be bought again at a discount.
 */
public class Price_month {
    private long id;
    private int gold;
    private int giftGold;
    private int everyday_present_gold;
    private int present_days;
    private int days;
    private String price;
    private String discount;
    private String expire_discount;

    public long getId() {
        return id;
    }

    public int getGold() {
        return gold;
    }

    public int getGiftGold() {
        return giftGold;
    }

    public int getEveryday_present_gold() {
        return everyday_present_gold;
    }

    public int getPresent_days() {
        return present_days;
    }

    public int getDays() {
        return days;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getExpire_discount() {
        return expire_discount;
    }
}

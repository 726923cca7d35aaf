package com.belvorix.im.entity;

/**
 * A gold package of product/getProductList. first_pay is 1 while the first recharge doubles it.
 */
public class Price {
    private long id;
    private int gold;
    private String price;
    private String discount;
    private int first_pay;

    public long getId() {
        return id;
    }

    public int getGold() {
        return gold;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public int getFirst_pay() {
        return first_pay;
    }
}

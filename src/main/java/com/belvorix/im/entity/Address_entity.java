/*
 * Read-only shipping address with no setters or constructor arguments, so its fields can only be
 * filled reflectively, for example by a JSON mapper.
 */
package com.belvorix.im.entity;

/**
 * A shipping address of address/getAddressList.
 */
public class Address_entity {
    private long id;
    private String consignee_name;
    private String consignee_phone;
    private String province;
    private String address;

    public long getId() {
        return id;
    }

    public String getConsignee_name() {
        return consignee_name;
    }

    public String getConsignee_phone() {
        return consignee_phone;
    }

    public String getProvince() {
        return province;
    }

    public String getAddress() {
        return address;
    }
}

package com.telteria.video.call;

public class Version {

    /**
     * The library's version string, stored as a compile-time constant.
     */
    public static final String CODE = "2.3.3";

}

/*
 * Collects the backend endpoint addresses as constants, each built by appending a relative path to
 * one shared base address, so changing that base moves every endpoint together.
 */
package com.solravan.gamerepurchase.utils;

public class Urls {
    /**
     * Ends with a slash, so each path appended below starts without one.
     */
    public static final String SERVER = "https://backend.example/";
    public static final String GETCODE = SERVER + "api/user/sendsms.html";
    public static final String LOGIN = SERVER + "api/user/login.html";
    public static final String HOME = SERVER + "api/product/home.html";
    public static final String NEWS = SERVER + "api/news/list.html";
    public static final String NEWSDETAILS = SERVER + "api/product/click.html";
    public static final String CLICK = SERVER + "api/product/click.html";
    public static final String SWITCH = SERVER + "api/user/serverdate.html";

    public static final String SECENDLIST = SERVER + "api/product/list.html";
    public static final String CLICKLIST = SERVER + "api/product/mylist.html";

}

/*
 * Mutable bean holding three independent string fields, each with a plain getter and setter,
 * alongside PASSED and FAILED string constants whose values are their own names.
 */
package com.syratec.emailproxy.model;

public class ConnectionInfo {

    public static final String PASSED = "PASSED";
    public static final String FAILED = "FAILED";

    /**
     * Each of the three fields stays null until its setter is called, and no setter checks the
     * value against PASSED or FAILED.
     */
    private String sccDBInfo;

    private String vccDBInfo;

    private String rmqConnInfo;

    public String getSccDBInfo() {
        return sccDBInfo;
    }

    public void setSccDBInfo(final String sccDBInfo) {
        this.sccDBInfo = sccDBInfo;
    }

    public String getVccDBInfo() {
        return vccDBInfo;
    }

    public void setVccDBInfo(final String vccDBInfo) {
        this.vccDBInfo = vccDBInfo;
    }

    public String getRmqConnInfo() {
        return rmqConnInfo;
    }

    public void setRmqConnInfo(final String rmqConnInfo) {
        this.rmqConnInfo = rmqConnInfo;
    }
}

/*
 * Holds an id and six string fields with two-letter names, each with a plain getter and setter and
 * no validation. There is no toString, equals or hashCode, so instances print and compare by
 * object identity.
 */
package com.lorsator.emapp.po;

public class CountryPo {
    private String id;
    private String ce;
    private String ci;
    private String cc;
    private String se;
    private String si;
    private String sc;

    public CountryPo() {
    }

    public String getCc() {
        return cc;
    }

    public String getCe() {
        return ce;
    }

    public String getCi() {
        return ci;
    }

    public String getId() {
        return id;
    }

    public String getSc() {
        return sc;
    }

    public String getSe() {
        return se;
    }

    public String getSi() {
        return si;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setCe(String ce) {
        this.ce = ce;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }

    public void setSe(String se) {
        this.se = se;
    }

    public void setSi(String si) {
        this.si = si;
    }
}

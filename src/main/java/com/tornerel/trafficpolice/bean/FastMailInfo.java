/*
 * Holds a courier's identity, company, vehicle and address plus the person in charge and their
 * phone, all as Strings mapped by Gson; there is no id field.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FastMailInfo implements Serializable {
    @Expose
    public String name;
    @Expose
    public String licenseNo;
    @Expose
    public String telephone;
    @Expose
    public String companyName;
    @Expose
    public String plateNo;
    @Expose
    public String powerNo;
    @Expose
    public String frameNo;
    @Expose
    public String address;
    @Expose
    public String chargePerson;
    @Expose
    public String chargePhone;
}

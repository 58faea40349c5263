/*
 * Collects the option lists for an accident form: behaviour, cause, insurance company, road,
 * responsibility and vehicle use CommonBean, while road type, driver direction and education use
 * CommonBean2.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;
import java.util.List;

public class AccidentCause implements Serializable {
    public List<CommonBean>   behaviour;
    public List<CommonBean>   cause;
    public List<CommonBean>   insuranceCompany;
    public List<CommonBean>   road;
    public List<CommonBean>   responsibility;
    public List<CommonBean>   vehicle;
    public List<CommonBean2> roadType	;
    public List<CommonBean2> driverDirect	;
    public List<CommonBean2> education	;

}

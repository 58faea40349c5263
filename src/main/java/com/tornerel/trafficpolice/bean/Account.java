/*
 * Describes a user account as received through Gson: identity and names, department and unit, duty
 * code, push tag, token, work state, leader flag, insurance and frequency values, and the menu and
 * privilege string lists. The static constants are string codes, most equal to their own names,
 * covering features such as accident, parking, through-traffic, motor, task and video screens.
 * Every instance field carries @Expose, so an Expose-only Gson maps all of them.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class Account implements Serializable{
    /**
     * A constant's value, not its name, is the code carried in data, so renaming a constant keeps
     * its value, while editing a value changes which code it stands for.
     */
    public static final String ACCIDENT_LIST="ACCIDENT_LIST";
    public static final String ACCIDENT_REPORTS="ACCIDENT_REPORTS";
    /**
     * One of four constants whose value differs from its name; here the value is
     * "accident-list-06".
     */
    public static final String ACCIDENT_CLOSE="accident-list-06";
    public static final String EXPOSURE_LIST="EXPOSURE_LIST";
    public static final String STREETPARK_LIST="STREETPARK_LIST";
    public static final String STREETPARK_REPORT="STREETPARK_REPORT";
    public static final String THROUGH_LIST="THROUGH_LIST";
    public static final String THROUGH_REPORT="THROUGH_REPORT";
    public static final String THROUGH_COLLECT_LIST="THROUGH_COLLECT_LIST";
    public static final String THROUGH_COLLECT_REPORT="THROUGH_COLLECT_REPORT";
    public static final String MOTOR_INFO_LIST="MOTOR_INFO_LIST";
    public static final String MOTOR_REPORT="MOTOR_REPORT";
    public static final String POLICE_COMMAND="POLICE_COMMAND";
    public static final String POLICE_MANAGE="POLICE_MANAGE";
    public static final String ACTIONMANAGE06="ACTIONMANAGE06";
    public static final String ACTIONMANAGE08="ACTIONMANAGE08";
    /**
     * ACTION_MANGE and ACTION_MANAGE are separate constants with different values, so neither
     * matches the other.
     */
    public static final String ACTION_MANGE="ACTION_MANGE";
    public static final String FASTACC_LIST="FASTACC_LIST";//快速事故
    public static final String ACTION_MANAGE="ACTION_MANAGE";
    public static final String JOINT_LAW_ENFORCEMENT="JOINT_LAW_ENFORCEMENT";
    public static final String TASK_MANAGE="TASK_MANAGE";//任务管理
    public static final String BOOKING_RECEIVE="BOOKING_RECEIVE";
    public static final String CAR_INFO_ADD="CAR_INFO_ADD";
    public static final String CAR_INFO_LIST="CAR_INFO_LIST";
    public static final String CAR_YARD_COLLECT="CAR_YARD_COLLECT";
    public static final String DATA_SHARE="DATA_SHARE";
    public static final String DELVIERY_MANAGE="DELVIERY_MANAGE";
    public static final String ELE_POLICE_MANAGE="ELE_POLICE_MANAGE";
    public static final String FAST_ACCIDENT_ADD="FAST_ACCIDENT_ADD";
    public static final String ILLEGAL_EXPOSURE="ILLEGAL_EXPOSURE";
    public static final String ILLEGAL_INHIBIT_LINE="ILLEGAL_INHIBIT_LINE";
    public static final String ILLEGAL_INHIBIT_LINE_LIST="ILLEGAL_INHIBIT_LINE_LIST";
    public static final String ILLEGAL_LIST="ILLEGAL_LIST";
    public static final String ILLEGAL_LOCK_LIST="ILLEGAL_LOCK_LIST";
    public static final String ILLEGAL_LOCK_PARKING="ILLEGAL_LOCK_PARKING";
    public static final String ILLEGAL_PARKING="ILLEGAL_PARKING";
    public static final String ILLEGAL_REVERSE_LIST="ILLEGAL_REVERSE_LIST";
    public static final String ILLEGAL_REVERSE_PARKING="ILLEGAL_REVERSE_PARKING";
    public static final String ILLEGAL_THROUGH="ILLEGAL_THROUGH";
    public static final String IMPORTANT_CAR="IMPORTANT_CAR";
    public static final String INHIBIT_LINE_REPORT="INHIBIT_LINE_REPORT";
    public static final String LOCK_REPORT="LOCK_REPORT";
    public static final String LOGISTICS_MANAGE="LOGISTICS_MANAGE";
    public static final String MOTOR_INFO_ADD="MOTOR_INFO_ADD";
    public static final String NORMAL_ACCIDENT_ADD="NORMAL_ACCIDENT_ADD";
    public static final String NOTICE_MANAGE="NOTICE_MANAGE";
    public static final String PARKING_COLLECT="PARKING_COLLECT";
    public static final String PARKING_REPORT="PARKING_REPORT";
    public static final String PATROL_MANAGE="PATROL_MANAGE";
    public static final String REVERSE_REPORT="REVERSE_REPORT";
    public static final String ROAD_INFO="ROAD_INFO";
    /**
     * All three SHISHI constants hold other codes: "ILLEGAL_PARK_LIST", "ILLEGAL_PARK_COLLECT" and
     * "STREETPARK_MANAGE".
     */
    public static final String SHISHI_ILLEGAL_LIST="ILLEGAL_PARK_LIST";
    public static final String SHISHI_ILLEGAL_PARKING="ILLEGAL_PARK_COLLECT";
    public static final String SHISHI_STREET_ILLEGAL_PARKING="STREETPARK_MANAGE";
    public static final String SPECAIL_CAR_MANAGE="SPECAIL_CAR_MANAGE";
    public static final String THROUGH_MANAGE="THROUGH_MANAGE";
    public static final String VIDEO_COLLECT="VIDEO_COLLECT";
    public static final String VIDEO_COLLECT_LIST="VIDEO_COLLECT_LIST";

    @Expose
    public String photoUrl;//	头像
    /**
     * Any int other than 0 or 1 is stored as received; nothing here rejects it.
     */
    @Expose
    public int workstate; //	空闲状态0空闲  1出警
    @Expose
    public String phone;//	手机号
    @Expose
    public long departmentId;//	机构id
    @Expose
    public String departmentName;//	机构描述
    @Expose
    public boolean checkCollect;
    @Expose
    public String systemCode;//	搭建应用说明
    @Expose
    public String groupName;//	所在分组名称
    @Expose
    public String dutyCode;//	警号
    @Expose
    public String JPushTag;//	通知推送标签
    @Expose
    public String token;//	通信token
    @Expose
    public boolean isLeader;//	是否当前组长
    @Expose
    public long id;//	id
    @Expose
    public String name;//	账号名称
    @Expose
    public String nickName;// 昵称
    @Expose
    public String realName;//	真实名称
    @Expose
    public String orgCode;//	单位code
    @Expose
    public String orgName;//	单位名称
    /**
     * Each list is null when the JSON omits it, so callers must check it before iterating.
     */
    @Expose
    public List<String> menus;//	权限信息
    @Expose
    public List<String> userPrivileges;
    @Expose
    public boolean isOpenReportLocation;

    @Expose
    public String secRoadStatus;

    /**
     * Held as an int rather than a boolean, so the JSON sends a number; it is 0 when absent.
     */
    @Expose
    public int isInsurance;
    @Expose
    public int frequency;
}

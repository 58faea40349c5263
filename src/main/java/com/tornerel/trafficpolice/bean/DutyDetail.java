/*
 * Holds a day's duty roster: leaders as Duty entries, and officer and auxiliary teams as
 * PoliceDuty groups that each list Duty people. The two toString methods build the display text, a
 * group printing its name followed by its members' real names.
 */
package com.tornerel.trafficpolice.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class DutyDetail implements Serializable {
    @Expose
    public List<Duty> leaderList;//领导值班
    @Expose
    public List<PoliceDuty> policeTeam;//警员值班
    @Expose
    public List<PoliceDuty> helpTeam;//协勤值班

    public static class PoliceDuty implements Serializable {
        @Expose
        public String name;//联名+公众号
        @Expose
        public List<Duty> policeList;
        @Expose
        public List<Duty> helpList;

        /**
         * The group's name and its people, as the day detail (DutyDetailActivity) lists each group.
         */
        @Override
        public String toString() {
            // Uses policeList if it is non-null, otherwise helpList, otherwise nothing after the
            // colon; each Duty prints as its realName, joined by 、. Example: a group named T with
            // members X and Y gives "T：X、Y".
            return name + "：" + (policeList != null ? TextUtils.join("、", policeList) : helpList != null ? TextUtils.join("、", helpList) : "");
        }
    }

    public static class Duty implements Serializable {
        @Expose
        public String name;  //值班职务
        @Expose
        public String realName;
        @Expose
        public String deptName;
        @Expose
        public String telNum;

        /**
         * Returns only realName, which is the text the group join shows for each person.
         */
        @Override
        public String toString() {
            return realName;
        }
    }

}

/*
 * Wraps the home page's menu as a single Gson-mapped list of HomeMenuInfo entries.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 主页模块菜单拉去
 */
public class HomeAllMenuInfo implements Serializable {

    @Expose
    public List<HomeMenuInfo> menuList;

}

/*
 * Describes one home menu entry. The @Expose fields come with the menu JSON, while iconId,
 * activityName, listCode and the fields after policeId have no @Expose. Several fields start with
 * defaults, such as subType and threeType at -1, isMenu at true and newCount at 0.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 主页模块菜单
 */
public class HomeMenuInfo implements Serializable {
    public int iconId;
    public String activityName;

    /**
     * Defaults to true; a JSON without isOrg keeps this default when Gson builds the object
     * through the implicit no-argument constructor.
     */
    @Expose
    public boolean isOrg = true;  //是否属于机构编辑
    @Expose
    public String menuCode;    //menu_code
    @Expose
    public long id;
    @Expose
    public long createTime;  //创建时间(id对应创建的时间)
    @Expose
    public String menuName;   //菜单名称,标题
    @Expose
    public String url;   //http 路径
    @Expose
    public String menuType; //菜单类型
    @Expose
    public boolean isActive; //实际上为是否选中
    @Expose
    public boolean isUser;  //是否是用户信息
    public String listCode;  //排序码:0表示排序在最后面进行
    @Expose
    public String orderByClause; //没有用
    @Expose
    public String orderColumn; //没有用
    @Expose
    public String orderDir; //没有用
    @Expose
    public String current; //没有用
    @Expose
    public String template;
    @Expose
    public long policeId;
    public int subType = -1;  //当目前所属二级菜单的切换
    public int threeType = -1; //当前所属的三级菜单
    public boolean isMenu = true; //true的话为用户配置的菜单数据，false的话为其他界面的数据
    public int newCount = 0;   //新增事务的长度
    public int isJudge = -1; //点击判断，1的话禁止点击
    public boolean isAuthByWidget = false; //页面用户权限控制并且全局的用户权限控制，用户


}

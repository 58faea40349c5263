/*
 * Bundles one accident detail with its remarks and a permission flag for the detail screen; the
 * constructor sets only the first two, so isPermission stays false until assigned.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;
import java.util.List;

/**
 * @Description:AccidentDetailActivity的数据源，存储事故的详细信息，备注，当前页面权限等
 */

public class AccidentDetailRemark  implements Serializable {
    public AccidentDetail detail;    //当前事故的详情
    public List<AccidentRemark> remarks;  //当前事故的备注
    public boolean isPermission=false;  //是否有处理当前事故的权限

    public AccidentDetailRemark(AccidentDetail detail, List<AccidentRemark> remarks) {
        this.detail = detail;
        this.remarks = remarks;
    }
}

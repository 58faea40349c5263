/*
 * Collects certificate uploads, with remark strings in one list and MultipartBean files in
 * another. Both lists start empty with an initial capacity of three.
 */
package com.tornerel.trafficpolice.bean;

import java.util.ArrayList;
import java.util.List;

public class UserCert {
    //证件图片备注
    public List<String> certRemarks = new ArrayList<>(3);
    //证件图片文件列表
    public List<MultipartBean> multipartBeanList = new ArrayList<>(3);
}

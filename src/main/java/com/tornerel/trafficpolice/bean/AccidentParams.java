/*
 * Carries one entry-form submission: string parameters, multipart parts and, optionally, the
 * AccidentDetail it came from.
 */
package com.tornerel.trafficpolice.bean;

import java.util.List;
import java.util.Map;

/**
 * 受理信息录入
 */

public class AccidentParams {
    public Map<String, String> params;
    public List<MultipartBean> multipartBeanList;
    public AccidentDetail accidentDetail;

    /**
     * Leaves accidentDetail null, so code reading it must handle that case; the other constructor
     * sets all three fields.
     */
    public AccidentParams(Map<String, String> params, List<MultipartBean> multipartBeanList) {
        this.params = params;
        this.multipartBeanList = multipartBeanList;
    }

    public AccidentParams(Map<String, String> params, List<MultipartBean> multipartBeanList, AccidentDetail accidentDetail) {
        this.params = params;
        this.multipartBeanList = multipartBeanList;
        this.accidentDetail = accidentDetail;
    }
}

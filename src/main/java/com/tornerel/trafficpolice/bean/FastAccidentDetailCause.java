/*
 * Pairs a list of fast-claim accident details with one accident cause for the record's liability
 * view; both come in through the constructor and can be replaced by the setters.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 快赔记录单的详情的责任鉴定
 */
public class FastAccidentDetailCause implements Serializable {
    private List<FastAccidentDetail> fastAccidentDetail;
    private AccidentCause accidentCause;

    /**
     * Keeps the list reference as given, so later changes to the caller's list show through this
     * object.
     */
    public FastAccidentDetailCause(List<FastAccidentDetail> fastAccidentDetail, AccidentCause accidentCause) {
        this.fastAccidentDetail = fastAccidentDetail;
        this.accidentCause = accidentCause;
    }

    public List<FastAccidentDetail> getFastAccidentDetail() {
        return fastAccidentDetail;
    }

    public void setFastAccidentDetail(List<FastAccidentDetail> fastAccidentDetail) {
        this.fastAccidentDetail = fastAccidentDetail;
    }

    public AccidentCause getAccidentCause() {
        return accidentCause;
    }

    public void setAccidentCause(AccidentCause accidentCause) {
        this.accidentCause = accidentCause;
    }

    /**
     * Prints the list through the list's own toString and the cause through AccidentCause's
     * toString; a null for either prints as null.
     */
    @Override
    public String toString() {
        return "FastAccidentDetailCause{" +
                "fastAccidentDetail=" + fastAccidentDetail +
                ", accidentCause=" + accidentCause +
                '}';
    }
}

/*
 * Holds one parking record's state in private fields behind getters and setters, with no
 * annotations. Times are longs and money amounts are Strings, and nothing here checks that the
 * paid and unpaid amounts add up to the total. toString gives a one-line dump for logging.
 */
package com.tornerel.trafficpolice.bean;

/**
 * 停车信息(含科技交警停车)
 */

public class BerthageInfo {
    /**
     * delaySecond has a getter and setter but is the one field left out of toString.
     */
    private long delaySecond;
    private String parkRecordId;
    private String parkPlaceId;
    /**
     * A boxed Integer, so status can be null when unset, and unboxing a null into an int throws
     * NullPointerException; the other numeric fields default to 0.
     */
    private Integer status;
    private long startTime;
    /**
     * DateDiff is a separate type; toString prints it through its own toString.
     */
    private DateDiff dateDiff;
    private long evidenceDate;
    /**
     * The three amounts are text, so any arithmetic on them needs parsing first.
     */
    private String payAmount;
    private String payedAmount;
    private String waitPayAmount;
    /**
     * An int flag with no range enforced here.
     */
    private int hasQzAuthority;


    public long getDelaySecond() {
        return delaySecond;
    }

    public void setDelaySecond(long delaySecond) {
        this.delaySecond = delaySecond;
    }

    public String getParkRecordId() {
        return parkRecordId;
    }

    public void setParkRecordId(String parkRecordId) {
        this.parkRecordId = parkRecordId;
    }

    public String getParkPlaceId() {
        return parkPlaceId;
    }

    public void setParkPlaceId(String parkPlaceId) {
        this.parkPlaceId = parkPlaceId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public DateDiff getDateDiff() {
        return dateDiff;
    }

    public void setDateDiff(DateDiff dateDiff) {
        this.dateDiff = dateDiff;
    }

    public long getEvidenceDate() {
        return evidenceDate;
    }

    public void setEvidenceDate(long evidenceDate) {
        this.evidenceDate = evidenceDate;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getPayedAmount() {
        return payedAmount;
    }

    public void setPayedAmount(String payedAmount) {
        this.payedAmount = payedAmount;
    }

    public String getWaitPayAmount() {
        return waitPayAmount;
    }

    public void setWaitPayAmount(String waitPayAmount) {
        this.waitPayAmount = waitPayAmount;
    }

    public int getHasQzAuthority() {
        return hasQzAuthority;
    }

    public void setHasQzAuthority(int hasQzAuthority) {
        this.hasQzAuthority = hasQzAuthority;
    }

    /**
     * Prints every field except delaySecond. Null Strings, a null status and a null dateDiff print
     * as the text null rather than throwing; for example an unset status gives "status=null".
     */
    @Override
    public String toString() {
        return "BerthageInfo{" +
                "parkRecordId='" + parkRecordId + '\'' +
                ", parkPlaceId='" + parkPlaceId + '\'' +
                ", status=" + status +
                ", startTime=" + startTime +
                ", dateDiff=" + dateDiff +
                ", evidenceDate=" + evidenceDate +
                ", payAmount='" + payAmount + '\'' +
                ", payedAmount='" + payedAmount + '\'' +
                ", waitPayAmount='" + waitPayAmount + '\'' +
                ", hasQzAuthority=" + hasQzAuthority +
                '}';
    }
}

/*
 * Parking lot record with private boxed fields and getter and setter pairs. equals and hashCode
 * both cover all sixteen fields and treat two nulls as equal, so any setter call can change an
 * object's equality and hash. An instance changed while it sits in a HashSet or serves as a
 * HashMap key can no longer be found there. toString prints every field after the class name and
 * the current hash.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

public class SpParkinglot implements Serializable {
	/**
	 * A fixed stream version stops Java serialization from deriving one from the class shape.
	 * Adding or removing fields therefore does not by itself change the version.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field is a boxed type, so any of them may be null, and getters return null rather than
	 * a default when a field is unset.
	 */
	private String pkParklotId;

	private Integer fkFeeRuleId;

	private String parklotname;

	private String address;

	private Double longtitude;

	private Double latitude;

	private Long addtime;

	private Long updatetime;

	private String position;

	private String location;

	private Integer fkRegionId;

	private String fkRegionName;

	private Integer fkParklotNum;

	private String aliParkingId;

	private Integer payonline;

	private Integer istrusteeship;

	public String getPkParklotId() {
		return pkParklotId;
	}

	public void setPkParklotId(String pkParklotId) {
		this.pkParklotId = pkParklotId;
	}

	public Integer getFkFeeRuleId() {
		return fkFeeRuleId;
	}

	public void setFkFeeRuleId(Integer fkFeeRuleId) {
		this.fkFeeRuleId = fkFeeRuleId;
	}

	public String getParklotname() {
		return parklotname;
	}

	public void setParklotname(String parklotname) {
		this.parklotname = parklotname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Double getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(Double longtitude) {
		this.longtitude = longtitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Long getAddtime() {
		return addtime;
	}

	public void setAddtime(Long addtime) {
		this.addtime = addtime;
	}

	public Long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Long updatetime) {
		this.updatetime = updatetime;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Integer getFkRegionId() {
		return fkRegionId;
	}

	public void setFkRegionId(Integer fkRegionId) {
		this.fkRegionId = fkRegionId;
	}

	public String getFkRegionName() {
		return fkRegionName;
	}

	public void setFkRegionName(String fkRegionName) {
		this.fkRegionName = fkRegionName;
	}

	public Integer getFkParklotNum() {
		return fkParklotNum;
	}

	public void setFkParklotNum(Integer fkParklotNum) {
		this.fkParklotNum = fkParklotNum;
	}

	public String getAliParkingId() {
		return aliParkingId;
	}

	public void setAliParkingId(String aliParkingId) {
		this.aliParkingId = aliParkingId;
	}

	public Integer getPayonline() {
		return payonline;
	}

	public void setPayonline(Integer payonline) {
		this.payonline = payonline;
	}

	public Integer getIstrusteeship() {
		return istrusteeship;
	}

	public void setIstrusteeship(Integer istrusteeship) {
		this.istrusteeship = istrusteeship;
	}

	@Override
	public String toString() {
		// Calls hashCode(), which reads every field, so the printed hash changes whenever any
		// field changes.
		return this.getClass().getSimpleName() + " [Hash = " + hashCode()
				+ ", pkParklotId=" + pkParklotId + ", fkFeeRuleId="
				+ fkFeeRuleId + ", parklotname=" + parklotname + ", address="
				+ address + ", longtitude=" + longtitude + ", latitude="
				+ latitude + ", addtime=" + addtime + ", updatetime="
				+ updatetime + ", position=" + position + ", location="
				+ location + ", fkRegionId=" + fkRegionId + ", fkRegionName="
				+ fkRegionName + ", fkParklotNum=" + fkParklotNum
				+ ", aliParkingId=" + aliParkingId + ", payonline=" + payonline
				+ ", istrusteeship=" + istrusteeship + "]";
	}

	/**
	 * Checks identity, then null, then an exact class match through getClass, so an instance of a
	 * subclass never equals a plain SpParkinglot. It then compares the fields in a fixed order and
	 * returns false at the first mismatch.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SpParkinglot other = (SpParkinglot) obj;
		// Null-safe comparison: if this side is null, the other side must be null too; otherwise
		// the value's equals decides. Every field below repeats this pattern.
		if (this.getPkParklotId() == null ? other.getPkParklotId() != null
				: !this.getPkParklotId().equals(other.getPkParklotId()))
			return false;
		if (this.getFkFeeRuleId() == null ? other.getFkFeeRuleId() != null
				: !this.getFkFeeRuleId().equals(other.getFkFeeRuleId()))
			return false;
		if (this.getParklotname() == null ? other.getParklotname() != null
				: !this.getParklotname().equals(other.getParklotname()))
			return false;
		if (this.getAddress() == null ? other.getAddress() != null
				: !this.getAddress().equals(other.getAddress()))
			return false;
		// The two coordinates go through Double.equals, which counts NaN as equal to NaN and 0.0
		// as different from -0.0, unlike ==.
		if (this.getLongtitude() == null ? other.getLongtitude() != null
				: !this.getLongtitude().equals(other.getLongtitude()))
			return false;
		if (this.getLatitude() == null ? other.getLatitude() != null
				: !this.getLatitude().equals(other.getLatitude()))
			return false;
		if (this.getAddtime() == null ? other.getAddtime() != null
				: !this.getAddtime().equals(other.getAddtime()))
			return false;
		if (this.getUpdatetime() == null ? other.getUpdatetime() != null
				: !this.getUpdatetime().equals(other.getUpdatetime()))
			return false;
		if (this.getPosition() == null ? other.getPosition() != null
				: !this.getPosition().equals(other.getPosition()))
			return false;
		if (this.getLocation() == null ? other.getLocation() != null
				: !this.getLocation().equals(other.getLocation()))
			return false;
		if (this.getFkRegionId() == null ? other.getFkRegionId() != null
				: !this.getFkRegionId().equals(other.getFkRegionId()))
			return false;
		if (this.getFkRegionName() == null ? other.getFkRegionName() != null
				: !this.getFkRegionName().equals(other.getFkRegionName()))
			return false;
		if (this.getFkParklotNum() == null ? other.getFkParklotNum() != null
				: !this.getFkParklotNum().equals(other.getFkParklotNum()))
			return false;
		if (this.getAliParkingId() == null ? other.getAliParkingId() != null
				: !this.getAliParkingId().equals(other.getAliParkingId()))
			return false;
		if (this.getPayonline() == null ? other.getPayonline() != null
				: !this.getPayonline().equals(other.getPayonline()))
			return false;
		if (this.getIstrusteeship() == null ? other.getIstrusteeship() != null
				: !this.getIstrusteeship().equals(other.getIstrusteeship()))
			return false;
		return true;
	}

	/**
	 * Folds the same sixteen fields in the same order as equals, multiplying by 31 each step and
	 * adding 0 for null, so equal objects hash alike. Example with only pkParklotId set to "A",
	 * whose hash is 65: 31*1+65 gives 96. Each of the fifteen null fields after it then multiplies
	 * by 31 and adds 0, and int overflow wraps silently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getPkParklotId() == null) ? 0 : getPkParklotId().hashCode());
		result = prime
				* result
				+ ((getFkFeeRuleId() == null) ? 0 : getFkFeeRuleId().hashCode());
		result = prime
				* result
				+ ((getParklotname() == null) ? 0 : getParklotname().hashCode());
		result = prime * result
				+ ((getAddress() == null) ? 0 : getAddress().hashCode());
		result = prime
				* result
				+ ((getLongtitude() == null) ? 0 : getLongtitude().hashCode());
		result = prime * result
				+ ((getLatitude() == null) ? 0 : getLatitude().hashCode());
		result = prime * result
				+ ((getAddtime() == null) ? 0 : getAddtime().hashCode());
		result = prime * result
				+ ((getUpdatetime() == null) ? 0 : getUpdatetime().hashCode());
		result = prime * result
				+ ((getPosition() == null) ? 0 : getPosition().hashCode());
		result = prime * result
				+ ((getLocation() == null) ? 0 : getLocation().hashCode());
		result = prime * result
				+ ((getFkRegionId() == null) ? 0 : getFkRegionId().hashCode());
		result = prime
				* result
				+ ((getFkRegionName() == null) ? 0 : getFkRegionName()
						.hashCode());
		result = prime
				* result
				+ ((getFkParklotNum() == null) ? 0 : getFkParklotNum()
						.hashCode());
		result = prime
				* result
				+ ((getAliParkingId() == null) ? 0 : getAliParkingId()
						.hashCode());
		result = prime * result
				+ ((getPayonline() == null) ? 0 : getPayonline().hashCode());
		result = prime
				* result
				+ ((getIstrusteeship() == null) ? 0 : getIstrusteeship()
						.hashCode());
		return result;
	}
}

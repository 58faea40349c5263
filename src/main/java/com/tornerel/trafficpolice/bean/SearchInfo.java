/*
 * Search entry whose identity is its name. Two entries with equal non-null names are equal
 * whatever their ids, and hashCode follows the same rule.
 */
package com.tornerel.trafficpolice.bean;

public class SearchInfo {
	public String name;
	public int id;

	public SearchInfo(String name) {
		super();
		this.name = name;
	}

	public SearchInfo() {
		super();
		name = name;
	}

	/**
	 * With a null name, this falls back to identity comparison, which matches the identity hash
	 * used in hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (name!= null) {
			return o instanceof SearchInfo && name.equals(((SearchInfo) o).name);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : super.hashCode();
	}
}

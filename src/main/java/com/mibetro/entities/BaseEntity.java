package com.mibetro.entities;

/**
 * Every field starts as null and only address has a getter, so callers must allow for a null
 * address.
 */
public class BaseEntity {
	protected String address = null;
	protected String name = null;
	protected String code = null;
	protected String description = null;

	public String getAddress() {
		return address;
	}
}

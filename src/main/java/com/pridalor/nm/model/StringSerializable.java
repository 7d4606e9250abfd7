package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * A String that can be kept in Serializable maps. Equal texts make equal keys.
 */
public class StringSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	public String str;

	public StringSerializable(String str) {
		this.str = str;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StringSerializable))
			return false;
		String other = ((StringSerializable) o).str;
		return str == null ? other == null : str.equals(other);
	}

	@Override
	public int hashCode() {
		return str == null ? 0 : str.hashCode();
	}

	@Override
	public String toString() {
		return str;
	}
}

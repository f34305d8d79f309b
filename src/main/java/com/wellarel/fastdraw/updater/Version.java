package com.wellarel.fastdraw.updater;

/**
 * A dotted version number such as 6.0.1. Versions are compared part by part as numbers,
 * a missing part counting as 0.
 */
public class Version {

	private String strVersion;

	public Version(String strVersion) {
		this.strVersion = strVersion;
	}

	/**
	 * Checks whether this version is above another.
	 * @param other
	 * @return true if this version is greater than other.
	 */
	public boolean isGreaterThan(Version other) {
		String[] parts = strVersion.split("\\.");
		String[] otherParts = other.strVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int diff = Integer.compare(getPart(parts, i), getPart(otherParts, i));
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	private static int getPart(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
	}

	@Override
	public String toString() {
		return strVersion;
	}
}

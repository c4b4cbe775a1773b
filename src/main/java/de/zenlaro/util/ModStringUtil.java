package de.zenlaro.util;

public class ModStringUtil {

	/**
	 * True for a null or an empty string.
	 */
	public static boolean isNullOrEmpty(String string){
		return string == null || string.isEmpty();
	}
}

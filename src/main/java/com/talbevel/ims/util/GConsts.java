package com.talbevel.ims.util;

/**
 * This class contains all the global constants for IMS.
 *
 */
public class GConsts {
	/**
	 * These are not final, so any code can reassign them.
	 */
	public static int	SUCCESS = 0;
	public static int	ERROR	= -1;
}

/*
 * Integer codes 1 to 4, one for each kind of permission guide the guide screen can show.
 */
package com.lanratra.ibraceletplus.sport9;

public class CommonAttributes {
	/** Kinds of permission guide that PermissionGuideDetailActivity shows. */
	public static final int GUIDE_TYPE_BOOTCOMPLETED = 1;
	public static final int GUIDE_TYPE_TRUST = 2;
	public static final int GUIDE_TYPE_PROTECETED = 3;
	public static final int GUIDE_TYPE_BACKGROUNDPROCESS = 4;
}

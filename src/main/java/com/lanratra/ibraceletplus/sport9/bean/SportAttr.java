/*
 * Holds a static table of drawable ids. An index of 0 to 2 picks one icon, and any other index
 * throws ArrayIndexOutOfBoundsException.
 */
package com.lanratra.ibraceletplus.sport9.bean;

import com.lanratra.ibraceletplus.sport9.R;

public class SportAttr {
	/** White icons of the other workouts, chosen by SportOtherActivity's "index" extra. */
	public static final int[] iaOtherWhite = { R.drawable.sport_other_white_1, R.drawable.sport_other_white_2,
			R.drawable.sport_other_white_3 };
}

/*
 * Maps video quality levels 0 to 3 to fmtp profile-level-id parameters and maps fmtp text back to
 * a level.
 */
package ru.beldavo.rtuprototype.core.misc;

public class FmtpProfileLevel {
	public static final String PROFILE_LEVEL_42C00B = "profile-level-id=42C00B";
	public static final String PROFILE_LEVEL_42C00C = "profile-level-id=42C00C";
	public static final String PROFILE_LEVEL_42C00D = "profile-level-id=42C00D";
	public static final String PROFILE_LEVEL_42C014 = "profile-level-id=42C014";

	public static final String DEFAULT_PROFILE_LEVEL = PROFILE_LEVEL_42C014;

	private static final int DEFAULT_QUALITY_LEVEL = 0;

	/**
	 * Levels 0 to 3 map to the four constants in order; any other level, such as -1 or 7, gets the
	 * default, which equals the level 3 value.
	 */
	public static String profileLevelForQualityLevel(int qualityLevel){
		String profileLevelForQualityLevel;
		if (qualityLevel == 0){
			profileLevelForQualityLevel = PROFILE_LEVEL_42C00B;
		}
		else if (qualityLevel == 1){
			profileLevelForQualityLevel = PROFILE_LEVEL_42C00C;
		}
		else if (qualityLevel == 2){
			profileLevelForQualityLevel = PROFILE_LEVEL_42C00D;
		}
		else if (qualityLevel == 3){
			profileLevelForQualityLevel = PROFILE_LEVEL_42C014;
		}
		else{
			profileLevelForQualityLevel = DEFAULT_PROFILE_LEVEL;
		}
		return profileLevelForQualityLevel;
	}

	public static int qualityLevelForFmtp(String fmtpString) {
		int qualityLevelForFmtp = DEFAULT_QUALITY_LEVEL;
		if (fmtpString != null) {
			// Whitespace is removed first so that "profile-level-id = 42C00C" still matches level
			// 1; checks stop at the first match, and null or no match gives level 0.
			String fmtpWoSpaces = fmtpString.replaceAll("\\s+","");
			if (fmtpWoSpaces.contains(PROFILE_LEVEL_42C00B)) {
				qualityLevelForFmtp = 0;
			} else if (fmtpWoSpaces.contains(PROFILE_LEVEL_42C00C)) {
				qualityLevelForFmtp = 1;
			} else if (fmtpWoSpaces.contains(PROFILE_LEVEL_42C00D)) {
				qualityLevelForFmtp = 2;
			} else if (fmtpWoSpaces.contains(PROFILE_LEVEL_42C014)) {
				qualityLevelForFmtp = 3;
			}
		}
		return qualityLevelForFmtp;
	}

}

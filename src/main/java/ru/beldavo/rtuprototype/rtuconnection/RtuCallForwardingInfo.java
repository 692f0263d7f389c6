/*
 * Holds one call forwarding rule as the app edits, shows and passes it around. The three nested
 * enums translate the condition, the rule type and the week days between their integer codes,
 * their server texts and their labels. The rule keeps its days as a bit mask with one bit per day.
 * The display helpers turn the mask and the time window into screen text using the device locale
 * and string resources. writeToParcel and CREATOR must stay in step field by field, since the
 * parcel carries only an order and no field names.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;

/**
 * One call forwarding rule (an AdditionalForwarding item on the server). The fields mirror the
 * columns of the local "callforwarding" table. The week days are kept as a bit mask only.
 */
public class RtuCallForwardingInfo implements Parcelable {

    /**
     * Each condition has a stored integer code (0 to 3), the <state> text exchanged with the
     * server, and a string resource for its label.
     */
    public enum CallForwardingCondition {
        AlWAYS(0, "Always", R.string.rtu_cf_condition_always),
        UNANSWERED(1, "Unanswered", R.string.rtu_cf_condition_unanswered),
        UNREACHABLE(2, "Unreachable", R.string.rtu_cf_condition_unreachable),
        BUSY(3, "Busy", R.string.rtu_cf_condition_busy);

        private final int mCode;
        private final String mState;
        private final int mTitleRes;

        CallForwardingCondition(int code, String state, int titleRes) {
            mCode = code;
            mState = state;
            mTitleRes = titleRes;
        }

        /**
         * An unknown code falls back to AlWAYS, the database default.
         */
        public static CallForwardingCondition getCallForwardingConditionByInteger(int code) {
            // A linear scan of the four values. For example, code 3 gives BUSY, while code 7 or -1
            // gives AlWAYS, so a stored number never yields null.
            for (CallForwardingCondition condition : values()) {
                if (condition.mCode == code) {
                    return condition;
                }
            }
            return AlWAYS;
        }

        /**
         * Returns null for a <state> text that names no condition.
         */
        static CallForwardingCondition getCallForwardingConditionByString(String state) {
            // The match is exact and case sensitive, so "busy" or a null state gives null;
            // parseForwardings turns that null into a parse error for ordinary rules.
            for (CallForwardingCondition condition : values()) {
                if (condition.mState.equals(state)) {
                    return condition;
                }
            }
            return null;
        }

        public int getCallForwardingCondition() {
            return mCode;
        }

        /**
         * The text sent and received as <state>.
         */
        public String getConditionAsString() {
            return mState;
        }

        public String getConditionAsLocalizedString(Context context) {
            return context.getString(mTitleRes);
        }
    }

    public enum CallForwardingType {
        CALL_FORWARDING(1),
        VOICE_MAIL_CALL_FORWARDING(2);

        private final int mCode;

        CallForwardingType(int code) {
            mCode = code;
        }

        /**
         * Only code 2 maps to the voicemail type; every other value, 0 included, falls back to
         * CALL_FORWARDING.
         */
        public static CallForwardingType getCallForwardingTypeByInteger(int code) {
            return code == VOICE_MAIL_CALL_FORWARDING.mCode ? VOICE_MAIL_CALL_FORWARDING : CALL_FORWARDING;
        }

        public int getCallForwardingType() {
            return mCode;
        }
    }

    /**
     * Each day owns one power-of-two bit, Monday 1 up to Sunday 64, so any set of days is a sum of
     * distinct bits. The second value is the matching Calendar constant, used to index the
     * locale's weekday names.
     */
    public enum CallForwardingWeekDays {
        MONDAY(1, Calendar.MONDAY),
        TUESDAY(2, Calendar.TUESDAY),
        WEDNESDAY(4, Calendar.WEDNESDAY),
        THURSDAY(8, Calendar.THURSDAY),
        FRIDAY(16, Calendar.FRIDAY),
        SATURDAY(32, Calendar.SATURDAY),
        SUNDAY(64, Calendar.SUNDAY);

        private final int mBit;
        private final int mCalendarDay;

        CallForwardingWeekDays(int bit, int calendarDay) {
            mBit = bit;
            mCalendarDay = calendarDay;
        }

        public int getCallForwardingDate() {
            return mBit;
        }
    }

    /**
     * The seven day bits together: 1+2+4+8+16+32+64 = 127.
     */
    public static final int ALL_DAYS_MASK = 127;

    /**
     * A caller number pattern; ".*" matches any caller.
     */
    private String mFromNumber;
    private String mToNumber;
    private String mFromTime;
    private String mToTime;
    /**
     * Uses the bits of CallForwardingWeekDays; only the lowest seven bits name days.
     */
    private int mDaysBitMask;
    private boolean mIsEnabled;
    /**
     * The days and the time window apply only while these flags are set; the mask and the times
     * are kept even while the flags are off.
     */
    private boolean mIsDaysEnabled;
    private boolean mIsTimeEnabled;
    private CallForwardingCondition mCondition;
    private int mPriority;
    private int mUnansweredTimer;
    private CallForwardingType mType;
    /**
     * The server guid of the rule, or a random UUID for a rule made locally by the template.
     */
    private String mGuid;
    /**
     * parseForwardings sets this to true for rules read from the server; the template starts it as
     * false.
     */
    private boolean mIsSync;
    /**
     * Read from the server's <default> element; nothing here changes it after construction.
     */
    private boolean mIsDefault;

    public RtuCallForwardingInfo(String fromNumber, String toNumber, String fromTime, String toTime,
            int daysBitMask, boolean isEnabled, boolean isDaysEnabled, boolean isTimeEnabled,
            CallForwardingCondition condition, int priority, int unansweredTimer, CallForwardingType type,
            String guid, boolean isSync, boolean isDefault) {
        // Null numbers and times become empty strings, so the getters and display helpers never
        // see null here; guid, condition and type are stored as given.
        mFromNumber = fromNumber == null ? "" : fromNumber;
        mToNumber = toNumber == null ? "" : toNumber;
        mFromTime = fromTime == null ? "" : fromTime;
        mToTime = toTime == null ? "" : toTime;
        mDaysBitMask = daysBitMask;
        mIsEnabled = isEnabled;
        mIsDaysEnabled = isDaysEnabled;
        mIsTimeEnabled = isTimeEnabled;
        mCondition = condition;
        mPriority = priority;
        mUnansweredTimer = unansweredTimer;
        mType = type;
        mGuid = guid;
        mIsSync = isSync;
        mIsDefault = isDefault;
    }

    /**
     * A new local rule: any caller, no target yet, enabled, no schedule. Its guid is local until
     * the server creates the rule.
     */
    public static RtuCallForwardingInfo getNewTemplateCallForwardingInfo(CallForwardingCondition condition,
            int priority, int timer, CallForwardingType type) {
        // The times 00:00–23:59 and the caller pattern ".*" are the same defaults parseForwardings
        // uses when the server omits those elements, so a template and a bare server item describe
        // the same schedule.
        return new RtuCallForwardingInfo(".*", "", "00:00", "23:59", ALL_DAYS_MASK, true, false, false,
                condition, priority, timer, type, UUID.randomUUID().toString(), false, false);
    }

    public static Set<CallForwardingWeekDays> createCallForwardingWeekDays(int bitMask) {
        // EnumSet keeps the days in declaration order, Monday first, and bits above 64 are
        // ignored. For example, mask 96 gives SATURDAY and SUNDAY, while mask 128 gives an empty
        // set.
        Set<CallForwardingWeekDays> days = EnumSet.noneOf(CallForwardingWeekDays.class);
        for (CallForwardingWeekDays day : CallForwardingWeekDays.values()) {
            if ((bitMask & day.mBit) != 0) {
                days.add(day);
            }
        }
        return days;
    }

    /**
     * The <service> text of voicemail rules: servers up to 1.8 know the older name.
     */
    public static String getVmsString(RtuVersionInfo versionInfo) {
        // A null version info takes the newer service name.
        return versionInfo != null && versionInfo.useOldVmsString() ? "VoiceMail" : RtuServicesInfo.VOICEMAILFORWARDING;
    }

    public String getGuid() {
        return mGuid;
    }

    public CallForwardingType getType() {
        return mType;
    }

    public void setType(CallForwardingType type) {
        mType = type;
    }

    public String getFromNumber() {
        return mFromNumber;
    }

    public void setFromNumber(String fromNumber) {
        mFromNumber = fromNumber;
    }

    public String getToNumber() {
        return mToNumber;
    }

    public void setToNumber(String toNumber) {
        mToNumber = toNumber;
    }

    /**
     * The match-all pattern ".*" reads as "any number"; anything else is shown as it is.
     */
    public String getFromNumberHumanReadable(Context context) {
        return ".*".equals(mFromNumber) ? context.getString(R.string.rtu_cf_any_number) : mFromNumber;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public CallForwardingCondition getCondition() {
        return mCondition;
    }

    public int getUnansweredTimer() {
        return mUnansweredTimer;
    }

    public void setUnansweredTimer(int unansweredTimer) {
        mUnansweredTimer = unansweredTimer;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean isIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public boolean isTimeEnabled() {
        return mIsTimeEnabled;
    }

    public void setIsTimeEnabled(boolean isTimeEnabled) {
        mIsTimeEnabled = isTimeEnabled;
    }

    public boolean isDaysEnabled() {
        return mIsDaysEnabled;
    }

    public void setIsDaysEnabled(boolean isDaysEnabled) {
        mIsDaysEnabled = isDaysEnabled;
    }

    public String getFromTime() {
        return mFromTime;
    }

    public void setFromTime(String fromTime) {
        mFromTime = fromTime;
    }

    public String getToTime() {
        return mToTime;
    }

    public void setToTime(String toTime) {
        mToTime = toTime;
    }

    public Set<CallForwardingWeekDays> getCallForwardingWeekDays() {
        return createCallForwardingWeekDays(mDaysBitMask);
    }

    public void setCallForwardingWeekDays(Set<CallForwardingWeekDays> days) {
        // An empty set gives 0; ORing the bits means a day can only be counted once.
        int mask = 0;
        for (CallForwardingWeekDays day : days) {
            mask |= day.mBit;
        }
        mDaysBitMask = mask;
    }

    public int getCallForwardingDaysBitMask() {
        return mDaysBitMask;
    }

    public void setCallForwardingDaysBitMask(int bitMask) {
        mDaysBitMask = bitMask;
    }

    /**
     * Short week day names of the device locale, Monday first; all seven read as "every day".
     */
    public String getCallForwardingDaysAsString(Context context) {
        // Only the low seven bits are tested, so a mask of 255 also reads as every day.
        if ((mDaysBitMask & ALL_DAYS_MASK) == ALL_DAYS_MASK) {
            return context.getString(R.string.call_forwarding_every_day);
        }
        // getShortWeekdays is indexed by the Calendar day constants and leaves index 0 empty,
        // which is why mCalendarDay, not the bit, is the index. With mask 5 (Monday 1 + Wednesday
        // 4), an English locale gives "Mon, Wed".
        String[] names = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale)
                .getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (CallForwardingWeekDays day : getCallForwardingWeekDays()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(names[day.mCalendarDay]);
        }
        return sb.toString();
    }

    /**
     * "from–to" when the time window is on, then the days when they are on.
     */
    public String getCallForwardingTimeAndDaysAsString(Context context) {
        StringBuilder sb = new StringBuilder();
        if (mIsTimeEnabled) {
            sb.append(mFromTime).append("\u2013").append(mToTime);
        }
        if (mIsDaysEnabled) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(getCallForwardingDaysAsString(context));
        }
        // When the days flag is on but the mask is 0, the days text is empty, so with the time
        // window off this also falls back to the every-day text.
        return sb.length() > 0 ? sb.toString() : context.getString(R.string.call_forwarding_every_day);
    }

    public boolean isSync() {
        return mIsSync;
    }

    public void setIsSync(boolean isSync) {
        mIsSync = isSync;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The CREATOR reads the fields back in this order.
        dest.writeString(mFromNumber);
        dest.writeString(mToNumber);
        dest.writeString(mFromTime);
        dest.writeString(mToTime);
        dest.writeInt(mDaysBitMask);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(mIsEnabled ? 1 : 0);
        dest.writeInt(mIsDaysEnabled ? 1 : 0);
        dest.writeInt(mIsTimeEnabled ? 1 : 0);
        // Enums travel as their integer codes and are mapped back by the ByInteger lookups, which
        // fall back to AlWAYS and CALL_FORWARDING for unknown codes.
        dest.writeInt(mCondition.getCallForwardingCondition());
        dest.writeInt(mPriority);
        dest.writeInt(mUnansweredTimer);
        dest.writeInt(mType.getCallForwardingType());
        dest.writeString(mGuid);
        dest.writeInt(mIsSync ? 1 : 0);
        dest.writeInt(mIsDefault ? 1 : 0);
    }

    public static final Parcelable.Creator<RtuCallForwardingInfo> CREATOR = new Parcelable.Creator<RtuCallForwardingInfo>() {
        @Override
        public RtuCallForwardingInfo createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so the reads happen in exactly
            // the order writeToParcel wrote them.
            return new RtuCallForwardingInfo(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readInt(), source.readInt() == 1, source.readInt() == 1,
                    source.readInt() == 1, CallForwardingCondition.getCallForwardingConditionByInteger(source.readInt()),
                    source.readInt(), source.readInt(), CallForwardingType.getCallForwardingTypeByInteger(source.readInt()),
                    source.readString(), source.readInt() == 1, source.readInt() == 1);
        }

        @Override
        public RtuCallForwardingInfo[] newArray(int size) {
            return new RtuCallForwardingInfo[size];
        }
    };
}

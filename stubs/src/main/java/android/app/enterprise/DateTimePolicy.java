/*
 * Stand-in for the enterprise service's date and time policy (device vendor SDK): keeps what it is told.
 */
package android.app.enterprise;

public class DateTimePolicy {
    private boolean mChangeEnabled = true;
    private boolean mAutomaticTime;
    private String mDateFormat;
    private String mTimeFormat;

    public boolean setDateTimeChangeEnabled(boolean enabled) {
        mChangeEnabled = enabled;
        return true;
    }

    public boolean isDateTimeChangeEnabled() {
        return mChangeEnabled;
    }

    public boolean setAutomaticTime(boolean automatic) {
        mAutomaticTime = automatic;
        return true;
    }

    public boolean getAutomaticTime() {
        return mAutomaticTime;
    }

    public boolean setDateFormat(String format) {
        mDateFormat = format;
        return true;
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    public boolean setTimeFormat(String format) {
        mTimeFormat = format;
        return true;
    }

    public String getTimeFormat() {
        return mTimeFormat;
    }
}

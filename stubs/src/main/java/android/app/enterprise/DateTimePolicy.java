/*
 * Stand-in for the enterprise service's date and time policy (device vendor SDK): accepts what it is told.
 */
package android.app.enterprise;

public class DateTimePolicy {

    public boolean setDateTimeChangeEnabled(boolean enabled) {
        return true;
    }

    public boolean setAutomaticTime(boolean automatic) {
        return true;
    }

    public boolean setDateFormat(String format) {
        return true;
    }

    public boolean setTimeFormat(String format) {
        return true;
    }
}

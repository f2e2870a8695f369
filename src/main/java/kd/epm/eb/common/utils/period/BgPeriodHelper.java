package kd.epm.eb.common.utils.period;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Budget period numbers ("FY2023", "FY2023.H1", "FY2023.Q2", "FY2023.M05") as dates: the first day
 * of the period.
 */
public class BgPeriodHelper {

    private static final Pattern PERIOD = Pattern.compile("FY(\\d{4})(?:\\.(HF|H|Q|M)(\\d{1,2}))?");

    private BgPeriodHelper() {
    }

    /** The first day of the period; null for a number of another form. */
    public static Date periodNumberToDate(String number) {
        Matcher m = number == null ? null : PERIOD.matcher(number.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        int month = 0;
        if (m.group(2) != null) {
            int index = Integer.parseInt(m.group(3));
            switch (m.group(2)) {
                case "M":
                    month = index - 1;
                    break;
                case "Q":
                    month = (index - 1) * 3;
                    break;
                default:
                    month = (index - 1) * 6;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), month, 1);
        return calendar.getTime();
    }
}

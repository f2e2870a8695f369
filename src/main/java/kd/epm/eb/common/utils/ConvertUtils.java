package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Conversions of cell values: decimals, ids and OLE automation dates (days since 1899-12-30, as
 * spreadsheets keep dates).
 */
public class ConvertUtils {

    private static final LocalDate OA_EPOCH = LocalDate.of(1899, 12, 30);

    private ConvertUtils() {
    }

    /** The decimal of a value; 0 for null, empty text or text that is no number. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** The OLE automation date (whole days) of a date. */
    public static double convertToOADate(Date date) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(OA_EPOCH, day);
    }

    /** The date of an OLE automation date given as text. */
    public static Date from(String oaDate) {
        double days = Double.parseDouble(oaDate.trim());
        LocalDate day = OA_EPOCH.plusDays((long) Math.floor(days));
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** True when the value's decimal equals the decimal (scale ignored). */
    public static boolean equalValue(BigDecimal decimal, Object value) {
        return decimal.compareTo(toDecimal(value)) == 0;
    }
}

/*
 * Formats a long as a short count with a metric-style suffix, such as 1234567 as "1.2M", keeping
 * at most one decimal digit and truncating rather than rounding.
 */
package nexus.appui.utils;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class NumberFormat {

    private NavigableMap<Long, String> suffixes;


    private static NumberFormat instance;

    public static NumberFormat getInstance() {
        if (instance == null)
            instance = new NumberFormat();
        return instance;
    }

    public NumberFormat() {
        suffixes = new TreeMap<>();
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    public String format(Long value) {

        if (value == 0) return String.valueOf(value);

        // Long.MIN_VALUE cannot be negated, so format the nearest representable value
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);

        if (value < 0) return "-" + format(-value);

        if (value < 1000) return "" + value;

        // The value is at least 1000 here, so a floor entry always exists.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);

        Long divideBy = e.getKey();

        // Keeps one more digit than the suffix unit; for example, 1234567 gives the 1000000 "M"
        // entry, so 1234567 / 100000 = 12.
        Long truncated = value / (divideBy / 10);

        // A decimal is shown only below 100 and when non-zero: 12 gives 1.2 ("1.2M"), 10 gives
        // "1k", and 1234 (from 123456) gives "123k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);

        return (hasDecimal ? String.valueOf(truncated / 10d) : String.valueOf(truncated / 10)) + e.getValue();

    }

}

package de.melvelio.nnntracker.client;

import java.text.NumberFormat;
import java.util.Locale;

/** Deutsche Zahl- und Zeitformate, geteilt von HUD und Rich Presence. */
final class Format {

    /**
     * German digit grouping, so 1234567 becomes "1.234.567". NumberFormat is not synchronized, so
     * this shared instance must not be used by several threads at once.
     */
    private static final NumberFormat NUM = NumberFormat.getIntegerInstance(Locale.GERMANY);

    private Format() {}

    static String num(long n) {
        return NUM.format(n);
    }

    /** Zentimeter → Blöcke (1 Block = 1 m). */
    static String blocks(long cm) {
        // Integer division truncates, so 250 cm gives "2 Blöcke" and 99 cm gives "0 Blöcke".
        return NUM.format(cm / 100) + " Blöcke";
    }

    /** Sekunden → m:ss bzw. h:mm:ss. */
    static String clock(long seconds) {
        // Negative input shows as 0:00. For example, 125 gives "2:05" and 3725 gives "1:02:05".
        seconds = Math.max(0, seconds);
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /** Sekunden → h min. */
    static String hours(long seconds) {
        // Leftover seconds are dropped, so 3725 gives "1 h 2 min" and 59 gives "0 min".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        return h > 0 ? h + " h " + m + " min" : m + " min";
    }
}

/*
 * Stand-in for the replication host's at-time triggers (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.attime;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.util.ConfigException;

/**
 * Stand-in: tells when one of a list of times of day has passed.
 */
public class AtTimeTriggersManager {
    private final List<LocalTime> times = new ArrayList<>();
    private LocalDateTime lastReset = LocalDateTime.now();

    /**
     * @param atTime Comma-separated times of day as HH:MM; null or empty for none.
     */
    public void init(String atTime) {
        if (atTime == null || atTime.isEmpty()) {
            return;
        }
        for (String time : atTime.split(",")) {
            try {
                times.add(LocalTime.parse(time.trim()));
            } catch (DateTimeParseException e) {
                throw new ConfigException("The time [" + time + "] in [" + atTime + "] is not of the form HH:MM.");
            }
        }
    }

    /**
     * Marks now as the point from which passed times count.
     */
    public synchronized void resetTriggers() {
        lastReset = LocalDateTime.now();
    }

    /**
     * @return Whether one of the times has passed since the last reset.
     */
    public synchronized boolean isTriggered() {
        LocalDateTime now = LocalDateTime.now();
        for (LocalTime time : times) {
            LocalDateTime last = now.toLocalDate().atTime(time);
            if (last.isAfter(now)) {
                last = last.minusDays(1);
            }
            if (last.isAfter(lastReset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The milliseconds to the next of the times, or -1 when there are none.
     */
    public long caculateWait() {
        long wait = -1;
        LocalDateTime now = LocalDateTime.now();
        for (LocalTime time : times) {
            LocalDateTime next = now.toLocalDate().atTime(time);
            if (!next.isAfter(now)) {
                next = next.plusDays(1);
            }
            // One more millisecond, so that the time has passed when the wait is over.
            long millis = Duration.between(now, next).toMillis() + 1;
            if (wait < 0 || millis < wait) {
                wait = millis;
            }
        }
        return wait;
    }

    /**
     * @param sb Where a line for each time is appended.
     */
    public void logTriggers(StringBuilder sb) {
        for (LocalTime time : times) {
            sb.append("    Files will be rolled at [").append(time).append("].").append(System.lineSeparator());
        }
    }
}

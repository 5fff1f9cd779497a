/*
 * Keeps process-wide statistics in static AtomicLongs: the earliest first-write time, the latest
 * finalize time, the total of finalized operations, and an aggregator gain that is set on its own.
 * Writers feed the values through the static setters, and reportStatus combines them into one
 * summary line.
 */
package oracle.goldengate.handler.filewriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects the statistics of the file writer
 * and builds a report of the finalized records.
 */
public class FileWriterStatsReporter {

  private static AtomicLong firstWriteTimeMillis = new AtomicLong(0);
  private static AtomicLong lastFinalizeTimeMillis = new AtomicLong(0);
  private static AtomicLong totalOpCount = new AtomicLong(0);
  private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private static AtomicLong operationAggregatorGain = new AtomicLong(0);

  /**
   * Returns the AtomicLong itself, so callers can change the shared value directly.
   */
  public static AtomicLong getLastFinalizeTimeMillis() {
    return lastFinalizeTimeMillis;
  }

  public static void setLastFinalizeTimeMillis(long lastFinalizeTimeMillis) {
    FileWriterStatsReporter.lastFinalizeTimeMillis.set(lastFinalizeTimeMillis);
  }

  public static AtomicLong getTotalOpCount() {
    return totalOpCount;
  }

  public static void incrementTotalOpCount(long totalOpCount) {
    FileWriterStatsReporter.totalOpCount.addAndGet(totalOpCount);
  }

  public static void setFirstWriteTime(long firstWrite) {
    // Keeps the earliest nonzero time. With 0 stored, 5000 is taken; a later 3000 replaces it, and
    // a later 8000 leaves 3000.
    firstWriteTimeMillis.accumulateAndGet(firstWrite, (current, time) -> current == 0 || time < current ? time : current);
  }

  public static AtomicLong getFirstWriteTimeMillis() {
    return firstWriteTimeMillis;
  }

  public static String reportStatus() {
    String report = "";
    long opCount = getTotalOpCount().get();
    opCount += operationAggregatorGain.get();
    // With no operations, the report is the empty string.
    if (opCount > 0) {
      long startTimeMillis = getFirstWriteTimeMillis().get();
      long endTimeMillis = getLastFinalizeTimeMillis().get();
      // Whole seconds are taken before subtracting. Start 10,500 ms and end 70,200 ms give 70 − 10
      // = 60 seconds, so 1200 operations give a rate of 20. With 0 seconds, the rate is the raw
      // count.
      long seconds = (endTimeMillis / 1000) - (startTimeMillis / 1000);
      long rate = opCount;
      if (seconds > 0) rate = opCount / seconds;
      report = String.format("File Writer finalized %s records (rate: %s) (start time: %s) (end time: %s).",
              opCount,
              rate,
              formatter.format(new Date(startTimeMillis)),
              formatter.format(new Date(endTimeMillis)));
    }
    return report;
  }

  /**
   * Replaces the gain rather than adding to it; reportStatus adds the gain to the operation total.
   */
  public static void setOperationAggregatorGain(long operationAggregatorGain) {
    FileWriterStatsReporter.operationAggregatorGain.set(operationAggregatorGain);
  }
}

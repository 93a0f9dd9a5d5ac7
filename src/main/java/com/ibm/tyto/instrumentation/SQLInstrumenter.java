/*
 * Collects per-statement timing and per-kind counts for SQL and logs them when the system property
 * tyto.stats is set. Callers take a token from startSQLStatementTiming before running a statement
 * and pass it to endSQLStatementTiming afterwards, which adds the elapsed time to a shared LRU map
 * keyed by SQL text and bumps a select, insert, update or delete counter. initialize starts one
 * background thread that logs a summary and the top five statements every ten seconds, and
 * printAllStatistics logs the top hundred on demand. All state is static and shared by every
 * thread.
 */
package com.ibm.tyto.instrumentation;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.commons.collections.map.LRUMap;

public class SQLInstrumenter implements Runnable {
    private static final Logger log = Logger.getLogger(SQLInstrumenter.class.getName());
    /**
     * Null until initialize runs with statistics on, and assigned at most once, under the
     * queryCount lock.
     */
    private static Thread thisThread;

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; it is
     * read once when the class loads, so setting it later has no effect.
     */
    private static final boolean isStatisticsOn = Boolean.getBoolean("tyto.stats");
    // Keeps only a minimal map when statistics are disabled
    private static Map<String,SQLStats> sqlToStatsMap = new LRUMap(isStatisticsOn ? 1000 : 1);

    /**
     * Running totals since the class loaded, never reset, so each interval report shows cumulative
     * figures rather than per-interval ones.
     */
    private static final AtomicInteger queryCount = new AtomicInteger(0);
    private static final AtomicInteger insertCount = new AtomicInteger(0);
    private static final AtomicInteger updateCount = new AtomicInteger(0);
    private static final AtomicInteger deleteCount = new AtomicInteger(0);

    /**
     * The null check sits inside the lock, so concurrent callers start at most one reporter
     * thread; with statistics off nothing is started.
     */
    public static void initialize() {
        if (isStatisticsOn) {
            synchronized(queryCount) {
                if (thisThread == null) {
                    thisThread = new Thread(new SQLInstrumenter());
                    thisThread.start();
                }
            }
        }
    }


    /**
     * The loop has no normal exit; an interrupt during sleep raises InterruptedException, which
     * ends the thread after logging its message, and since thisThread stays set, initialize will
     * not start another.
     */
    public void run() {
        try {
            while (true) {
                Thread.sleep(10000);
                printIntervalStatistics();
            }
        } catch (Exception e) {
            log.severe( e.getMessage() );
        }
    }

    /**
     * Sorts a fresh snapshot three times, once per ranking, and logs the first five of each.
     */
    private static void printIntervalStatistics() {
        printSummary();
        log.info(
                printTop("Worst SQL statements by # of calls:",
                        getSQLStatsSortedDescByCount(),
                        5) );
        log.info(
                printTop("Worst SQL statements by total time:",
                        getSQLStatsSortedDescByTotalTime(),
                        5) );
        log.info(
                printTop("Worst SQL statements by average time:",
                        getSQLStatsSortedDescByAverageTime(),
                        5) );
    }

    /**
     * Formats with the default locale and at most two fraction digits, so 10 ms over 3 calls
     * prints as 3.33ms/call.
     */
    private static String printTop(String description, SQLStats[] statsArray, int numberToPrint) {
        NumberFormat numFormatter = NumberFormat.getInstance();
        numFormatter.setMaximumFractionDigits(2);

        StringBuffer buffer = new StringBuffer(description).append("\n");
        // Stops at whichever is smaller, the requested count or the number of entries, so an empty
        // map yields only the description line.
        for (int i = 0; i < numberToPrint && i < statsArray.length; i++ ) {
            SQLStats sqlStats = statsArray[i];
            buffer.append("    ").append(sqlStats.getSql()).append(" [").
                    append( numFormatter.format(sqlStats.getNumberOfCalls()) ).append(" calls x ").
                    append( numFormatter.format(sqlStats.getAverageTime()) ).append("ms/call = ").
                    append( numFormatter.format(sqlStats.getTotalTime()) ).append("ms total]").
                    append("\n");
        }

        return buffer.toString();
    }

    private static void printSummary() {
        log.info("SQL Statistics - Queries: " +
                queryCount.get() +
                " Inserts: " +
                insertCount.get() +
                " Updates: " +
                updateCount.get() +
                " Deletes: " +
                deleteCount.get() );
    }

    /**
     * Same report as the interval one but the top 100 of each ranking, and it logs nothing when
     * statistics are off.
     */
    public static void printAllStatistics() {
        if (isStatisticsOn) {
            printSummary();
            log.info(
                    printTop("Worst SQL statements by # of calls:",
                            getSQLStatsSortedDescByCount(),
                            100) );
            log.info(
                    printTop("Worst SQL statements by total time:",
                            getSQLStatsSortedDescByTotalTime(),
                            100) );
            log.info(
                    printTop("Worst SQL statements by average time:",
                            getSQLStatsSortedDescByAverageTime(),
                            100) );
        }
    }

    public static InstrumentationToken startSQLStatementTiming(String sql) {
        // A token is created even when statistics are off; endSQLStatementTiming then simply
        // ignores it.
        return new InstrumentationToken(sql);
    }

    public static void endSQLStatementTiming(InstrumentationToken token) {
        if (isStatisticsOn) {
            // The token's time is added to the statement's running total, which the reports label
            // as milliseconds.
            int totalTime = token.getTimeTaken();
            String sql = token.getSql();

            // Entries are keyed by the exact SQL text, so statements that differ only in spacing
            // or inlined literals are tracked separately. Beyond 1000 distinct statements, the
            // least recently used entry is dropped along with its figures.
            // The map is shared by all threads and a lookup reorders it, so it is used under its lock.
            synchronized (sqlToStatsMap) {
                SQLStats stats = sqlToStatsMap.get(sql);
                if (stats == null) {
                    stats = new SQLStats(sql);
                    sqlToStatsMap.put(sql, stats);
                }
                stats.addCall(totalTime);
            }

            // Kind is taken from the leading word after trimming and lowercasing, so " SELECT ..."
            // counts as a query, while a statement starting with any other word is counted in no
            // total.
            String sqlLower = sql.trim().toLowerCase();
            if (sqlLower.startsWith("select")) {
                queryCount.incrementAndGet();
            } else if (sqlLower.startsWith("insert")) {
                insertCount.incrementAndGet();
            } else if (sqlLower.startsWith("update")) {
                updateCount.incrementAndGet();
            } else if (sqlLower.startsWith("delete")) {
                deleteCount.incrementAndGet();
            }
        }
    }

    private static SQLStats[] getSQLStatsSortedDescByCount() {
        SQLStats[] statsArray = getStatsArray();
        Arrays.sort(statsArray, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                SQLStats stats1 = (SQLStats) o1;
                SQLStats stats2 = (SQLStats) o2;

                // Multiplying by -1 reverses the natural order, putting the largest call count
                // first.
                return stats1.getNumberOfCalls().compareTo(stats2.getNumberOfCalls()) * -1;
            }
        });
        return statsArray;
    }

    private static SQLStats[] getSQLStatsSortedDescByTotalTime() {
        // Each sort works on its own copied array, so ordering never touches the shared map.
        SQLStats[] statsArray = getStatsArray();
        Arrays.sort(statsArray, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                SQLStats stats1 = (SQLStats) o1;
                SQLStats stats2 = (SQLStats) o2;

                return stats1.getTotalTime().compareTo(stats2.getTotalTime()) * -1;
            }
        });
        return statsArray;
    }

    private static SQLStats[] getSQLStatsSortedDescByAverageTime() {
        SQLStats[] statsArray = getStatsArray();
        Arrays.sort(statsArray, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                SQLStats stats1 = (SQLStats) o1;
                SQLStats stats2 = (SQLStats) o2;

                return stats1.getAverageTime().compareTo(stats2.getAverageTime()) * -1;
            }
        });
        return statsArray;
    }

    private static SQLStats[] getStatsArray() {
        // Copies the values under the map lock so the array is a consistent snapshot of which
        // statements are tracked; the counters inside each entry can still change afterwards.
        synchronized (sqlToStatsMap) {
            Collection<SQLStats> sqlStatsCollection = sqlToStatsMap.values();
            return sqlStatsCollection.toArray( new SQLStats[sqlStatsCollection.size()] );
        }
    }

    /**
     * Holds one statement's call count and total time as atomic counters, created and first
     * updated under the map lock.
     */
    private static class SQLStats {
        private String sql;
        private AtomicInteger numberOfCalls = new AtomicInteger(0);
        private AtomicInteger totalTime = new AtomicInteger(0);

        public SQLStats(String sqlStatement) {
            sql = sqlStatement;
        }


        public void addCall(int totalInMS) {
            numberOfCalls.incrementAndGet();
            totalTime.addAndGet(totalInMS);
        }

        public Double getAverageTime() {
            // An entry is put in the map and given its first call inside the same lock, so any
            // entry in a snapshot has at least one call and the divisor is never zero; 10 over 4
            // calls gives 2.5.
            return (double) totalTime.get() / numberOfCalls.get();
        }


        public Integer getNumberOfCalls() {
            return  numberOfCalls.get() ;
        }

        public Integer getTotalTime() {
            return totalTime.get();
        }

        public String getSql() {
            return sql;
        }
    }
}

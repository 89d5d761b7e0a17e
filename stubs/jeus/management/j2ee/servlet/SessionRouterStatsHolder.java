/* Stand-in for the JEUS session router statistics: named counts, handed out as a JSR-77 Stats. */
package jeus.management.j2ee.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class SessionRouterStatsHolder {
    private final Map<String, Count> counts = new LinkedHashMap<String, Count>();

    private Count count(String name) {
        return counts.computeIfAbsent(name, Count::new);
    }

    public Count getLocalSessionCount() {
        return count("LocalSessionCount");
    }

    public Count getPassivatedSessionCount() {
        return count("PassivatedSessionCount");
    }

    public Count getBackupSessionCount() {
        return count("BackupSessionCount");
    }

    public Count getPassivatedBackupSessionCount() {
        return count("PassivatedBackupSessionCount");
    }

    public Count getLocalFileDbSize() {
        return count("LocalFileDbSize");
    }

    public Count getBackupFileDbSize() {
        return count("BackupFileDbSize");
    }

    public Count getConnectionCount() {
        return count("ConnectionCount");
    }

    /** a copy of the counts as they are now */
    public Stats toValueObject() {
        final Map<String, Statistic> copy = new LinkedHashMap<String, Statistic>();
        for (Count c : counts.values()) {
            Count snapshot = new Count(c.getName());
            snapshot.setValue(c.getCount());
            copy.put(c.getName(), snapshot);
        }
        return new Stats() {
            public Statistic getStatistic(String name) {
                return copy.get(name);
            }

            public String[] getStatisticNames() {
                return copy.keySet().toArray(new String[0]);
            }

            public Statistic[] getStatistics() {
                return copy.values().toArray(new Statistic[0]);
            }
        };
    }

    public static class Count implements CountStatistic {
        private final String name;
        private final long startTime = System.currentTimeMillis();
        private volatile long value;
        private volatile long lastSampleTime = startTime;

        Count(String name) {
            this.name = name;
        }

        public void setValue(long value) {
            this.value = value;
            this.lastSampleTime = System.currentTimeMillis();
        }

        public long getCount() {
            return value;
        }

        public String getName() {
            return name;
        }

        public String getUnit() {
            return "COUNT";
        }

        public String getDescription() {
            return name;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getLastSampleTime() {
            return lastSampleTime;
        }
    }
}

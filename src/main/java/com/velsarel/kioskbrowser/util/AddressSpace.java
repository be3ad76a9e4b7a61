/*
 * Periodically samples the process's virtual address space, thread count, open descriptors, Java
 * heap and uptime, and publishes them as Crashlytics custom keys plus one debug log line. schedule
 * hands report to an executor. report reads /proc/self/maps into Maps and /proc/self/status into
 * Status. Each of these carries a valid flag that turns its keys into -1 when reading or parsing
 * failed. Every step catches Throwable, so a failed sample never escapes to the executor, where an
 * exception would stop all later runs.
 */
package com.velsarel.kioskbrowser.util;

import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public final class AddressSpace
{
    private static final long INTERVAL_MINUTES = 5;
    /**
     * Captured when this class is initialized, so uptime_mins counts from that moment rather than
     * from the earliest point of the process.
     */
    private static final long PROCESS_START = SystemClock.elapsedRealtime();

    private AddressSpace()
    {
    }

    public static void schedule(final ScheduledExecutorService executor)
    {
        try
        {
            // The first run comes after five minutes, then each run starts five minutes after the
            // previous one finishes (fixed delay, not fixed rate).
            executor.scheduleWithFixedDelay(AddressSpace::report,
                    INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
        catch (final Throwable ex)
        {
            Timber.d(ex);
        }
    }

    public static void report()
    {
        try
        {
            final Maps maps = readMaps();
            final Status status = readStatus();
            final Runtime runtime = Runtime.getRuntime();

            // Integer division truncates, so 3,145,727 bytes reports 2 MB.
            key("va_gap_mb", maps.valid ? maps.largestGapBytes / (1024 * 1024) : -1);
            key("va_mapped_mb", maps.valid ? maps.totalBytes / (1024 * 1024) : -1);
            key("va_maps", maps.valid ? maps.regions : -1);
            key("va_size_mb", status.valid ? status.vmSizeKb / 1024 : -1);
            key("va_peak_mb", status.valid ? status.vmPeakKb / 1024 : -1);
            key("threads", status.valid ? status.threads : -1);
            // descriptorCount already yields -1 when the directory can't be listed.
            key("fds", descriptorCount());
            key("heap_used_mb", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
            key("heap_max_mb", runtime.maxMemory() / (1024 * 1024));
            key("uptime_mins", (SystemClock.elapsedRealtime() - PROCESS_START) / 60000);

            // Prints raw fields even when they are invalid, so the log may show zeros or -1
            // threads where the keys show -1.
            Timber.d("address space: size %sMB peak %sMB mapped %sMB gap %sMB regions %s threads %s",
                    status.vmSizeKb / 1024, status.vmPeakKb / 1024,
                    maps.totalBytes / (1024 * 1024),
                    maps.largestGapBytes / (1024 * 1024),
                    maps.regions,
                    status.threads);
        }
        catch (final Throwable ex)
        {
            Timber.d(ex);
        }
    }

    private static Maps readMaps()
    {
        final Maps maps = new Maps();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new FileReader("/proc/self/maps"), 8192);
            long previousEnd = 0;

            for (String line; (line = reader.readLine()) != null; )
            {
                // Lines look like "start-end perms ..." with hex addresses; a line without a dash
                // after position 0, or without a space after the dash, is skipped.
                final int dash = line.indexOf('-');
                final int space = line.indexOf(' ', dash);

                if (dash <= 0 || space <= dash)
                {
                    continue;
                }

                final long start = Long.parseLong(line.substring(0, dash), 16);
                final long end = Long.parseLong(line.substring(dash + 1, space), 16);

                // Example: "7f00001000-7f00003000 r-xp ..." adds 0x2000, that is 8192 bytes.
                maps.totalBytes += end - start;
                maps.regions += 1;

                // A previousEnd of 0 means no region has been read yet, so the first region only
                // sets the baseline. Gaps are measured between consecutive lines, which the kernel
                // lists in ascending address order.
                if (previousEnd != 0)
                {
                    final long gap = start - previousEnd;

                    if (gap > maps.largestGapBytes)
                    {
                        maps.largestGapBytes = gap;
                    }
                }

                previousEnd = end;
            }

            // An empty file leaves valid false, so report publishes -1 instead of zeros.
            maps.valid = maps.regions > 0;
        }
        catch (final Throwable ex)
        {
            // A malformed hex field throws NumberFormatException here. The partial totals stay in
            // the fields and still reach the log line, but the keys become -1.
            maps.valid = false;
            Timber.d(ex);
        }
        finally
        {
            closeSafely(reader);
        }

        return maps;
    }

    private static Status readStatus()
    {
        final Status status = new Status();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new FileReader("/proc/self/status"), 2048);

            for (String line; (line = reader.readLine()) != null; )
            {
                // Lines read like "VmSize:   123456 kB"; these values are kilobytes.
                if (line.startsWith("VmSize:"))
                {
                    status.vmSizeKb = firstNumber(line);
                }
                else if (line.startsWith("VmPeak:"))
                {
                    status.vmPeakKb = firstNumber(line);
                }
                else if (line.startsWith("Threads:"))
                {
                    status.threads = (int) firstNumber(line);
                }
            }

            // Valid needs a positive VmSize and a Threads line; a missing VmPeak is not checked
            // and reports 0.
            status.valid = status.vmSizeKb > 0 && status.threads > 0;
        }
        catch (final Throwable ex)
        {
            status.valid = false;
            Timber.d(ex);
        }
        finally
        {
            closeSafely(reader);
        }

        return status;
    }

    /**
     * Returns the first run of decimal digits, or 0 when there is none; "Threads:\t12" gives 12. A
     * run too long for a long throws, which the caller's catch absorbs.
     */
    private static long firstNumber(final String line)
    {
        int start = 0;
        while (start < line.length() && !Character.isDigit(line.charAt(start))) start++;

        int end = start;
        while (end < line.length() && Character.isDigit(line.charAt(end))) end++;

        return start == end ? 0 : Long.parseLong(line.substring(start, end));
    }

    private static int descriptorCount()
    {
        try
        {
            final String[] files = new File("/proc/self/fd").list();
            // list() returns null when the directory can't be read; each entry is one open
            // descriptor.
            return files == null ? -1 : files.length;
        }
        catch (final Throwable ignored)
        {
            return -1;
        }
    }

    private static void closeSafely(final BufferedReader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (final Throwable ignored)
            {
            }
        }
    }

    /**
     * Crashlytics failures are swallowed so one key can't stop the remaining ones.
     */
    private static void key(final String name, final long value)
    {
        try
        {
            FirebaseCrashlytics.getInstance().setCustomKey(name, value);
        }
        catch (final Throwable ignored)
        {
        }
    }

    private static final class Maps
    {
        long totalBytes;
        long largestGapBytes;
        int regions;
        boolean valid;
    }

    private static final class Status
    {
        long vmSizeKb;
        long vmPeakKb;
        /**
         * Starts at -1 so a missing Threads line fails the validity check.
         */
        int threads = -1;
        boolean valid;
    }
}

package com.raldero.timeweave;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * On-disk queue of movement points that have not yet been confirmed uploaded.
 *
 * <p>Format: one CSV row per point, {@code timestamp,lat,lng,accuracy,seq}; legacy rows have no
 * {@code seq} column. New points are appended; trims and acknowledgements rewrite the file whole
 * through a temp file and a rename.
 *
 * <p>Upload is acknowledged: the caller reads a batch, sends it, and then drops what was sent
 * with {@link #ack}. A point appended while the request is in flight stays queued.
 */
final class TwTrackStore {
    /**
     * Shared with TwTrackerNotices through prefs(); it holds enabled, seq, lines, lastFixT and the
     * resume markers.
     */
    private static final String PREFS = "tw_tracker";
    private static final String FILE = "tw_track_queue.csv";

    /** Trim trigger: once the row count passes this, only the newest {@link #KEEP_LINES} rows are kept. */
    private static final int MAX_LINES = 60000;
    private static final int KEEP_LINES = 45000;

    /**
     * Guards the file, the row counter and the in-memory snapshot. Whole-file replacement is
     * write-temp + rename.
     */
    private static final Object LOCK = new Object();

    private TwTrackStore() {}

    /**
     * Readers accept a row only with t > 0, |lat| <= 90 and |lng| <= 180. Other rows are skipped
     * and are gone after the next rewrite.
     */
    public static final class Point {
        final long t;
        final double lat;
        final double lng;
        final float acc;
        /**
         * Append-order stamp. {@link #append} stamps every appended point with the running
         * sequence, and acknowledgement keeps rows at or above the acknowledged sequence.
         * -1 = legacy row without a stamp.
         */
        final long seq;

        /**
         * append ignores this seq and stamps its own.
         */
        public Point(long t, double lat, double lng, float acc) {
            this(t, lat, lng, acc, -1);
        }

        public Point(long t, double lat, double lng, float acc, long seq) {
            this.t = t;
            this.lat = lat;
            this.lng = lng;
            this.acc = acc;
            this.seq = seq;
        }
    }

    public static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), FILE);
    }

    /**
     * Append one point. Does nothing unless the {@code enabled} switch is on. The point is
     * stamped with the running sequence, which is then advanced.
     */
    public static void append(Context c, Point p) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(c);
            if (!prefs.getBoolean("enabled", false)) return;
            // seq is not reset here or by clear, so stamps keep rising across resets. It is 0
            // before the first append.
            long seq = prefs.getLong("seq", 0);
            Point sp = new Point(p.t, p.lat, p.lng, p.acc, seq);

            // A file that ends in a torn last line, or a hand-assembled one without a trailing
            // newline, must not get its next row glued to that line.
            File f = file(c);
            boolean needSep = false;
            long len = f.exists() ? f.length() : 0;
            if (len > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(len - 1);
                    needSep = raf.read() != '\n';
                } catch (IOException ignored) {
                    // If the last byte can't be read, the newline is written anyway; readers skip
                    // the blank line it may leave.
                    needSep = true;
                }
            }
            try (FileWriter fw = new FileWriter(f, true)) {
                if (needSep) fw.write("\n");
                fw.write(row(sp));
            } catch (IOException e) {
                // The row may be partly written, so the cache is dropped; lines and seq are not
                // advanced.
                cacheDrop();
                return;
            }
            // Keep the snapshot cache appended rather than dropped when it still matches the
            // file length seen before this write; anything else invalidates it.
            if (rawCache != null && cacheLen == len) {
                rawCache.add(sp);
                if (sortedCache != null) {
                    // The cache stays sorted only if the new time is not older than the last one.
                    // Equal times keep append order.
                    if (sortedCache.isEmpty()
                            || sortedCache.get(sortedCache.size() - 1).t <= sp.t)
                        sortedCache.add(sp);
                    else
                        sortedCache = null; // out-of-order capture time: let read() rebuild
                }
                cacheLen = f.length();
            } else {
                cacheDrop();
            }
            // This counts appends, not file rows; each rewrite resets it to the real size.
            int lines = prefs.getInt("lines", 0) + 1;
            prefs.edit().putInt("lines", lines).putLong("lastFixT", sp.t)
                    .putLong("seq", seq + 1).apply();
            // At 60001 rows, the 15001 oldest points by time are dropped and 45000 kept, whether
            // uploaded or not.
            if (lines > MAX_LINES) {
                List<Point> all = sortedLocked(c);
                // Copied, since subList is a view of the cached list that rewriteLocked hands over
                // as the new cache.
                ArrayList<Point> tail = new ArrayList<>(all.subList(Math.max(0, all.size() - KEEP_LINES), all.size()));
                rewriteLocked(c, tail);
            }
        }
    }

    /**
     * Drop acknowledged rows. A row survives if {@code ackSeq} is non-negative and its seq is
     * at or above it, or if its time is after {@code lastT}.
     *
     * @return the number of rows remaining in the queue
     */
    public static int ack(Context c, long lastT, long ackSeq) {
        synchronized (LOCK) {
            // With ackSeq 100 and lastT 5000: a row with seq 120 stays, seq 40 at t 4000 goes, and
            // a legacy row at t 6000 stays. Passing Batch.mark as ackSeq keeps everything appended
            // after read().
            List<Point> all = rawLocked(c);
            ArrayList<Point> keep = new ArrayList<>();
            for (Point p : all) {
                if (ackSeq >= 0 && p.seq >= ackSeq) keep.add(p);
                else if (p.t > lastT) keep.add(p);
            }
            // When nothing is dropped, there is no rewrite and lines is left as it is.
            if (keep.size() != all.size()) {
                // keep is handed over and becomes the cache.
                rewriteLocked(c, sorted(keep));
            }
            return keep.size();
        }
    }

    /**
     * Full local reset: master switch off, markers cleared, file and temp file removed.
     */
    public static void clear(Context c) {
        synchronized (LOCK) {
            // commit rather than apply, so the switch is off on disk before the files are deleted.
            // seq is kept, so later stamps stay above old ones.
            prefs(c).edit().putBoolean("enabled", false).putInt("lines", 0)
                    .remove("lastFixT").remove("interruptedAt").remove("interruptReason")
                    .remove("resumeShown").remove("resumeShownAt").remove("lastError")
                    .commit();
            file(c).delete();
            new File(file(c).getPath() + TEMP).delete();
            cacheDrop();
        }
    }

    /** Rows currently queued, as counted in prefs. */
    public static int count(Context c) {
        // Read without LOCK; it may differ from the parsed row count until the next rewrite.
        return prefs(c).getInt("lines", 0);
    }

    private static Point parse(String line) {
        // split drops trailing empty fields, so a row ending in a comma still parses as four
        // fields.
        String[] p = line.split(",");
        if (p.length != 4 && p.length != 5) return null;
        try {
            long t = Long.parseLong(p[0]);
            double lat = Double.parseDouble(p[1]);
            double lng = Double.parseDouble(p[2]);
            float acc = Float.parseFloat(p[3]);
            // A four-field row is legacy and reads as seq -1.
            long seq = p.length == 5 ? Long.parseLong(p[4]) : -1;
            if (t <= 0 || Double.isNaN(lat) || Double.isNaN(lng)
                    || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new Point(t, lat, lng, acc, seq);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Result of {@link #read}: the points of the batch and the sequence mark taken under the
     * same lock.
     */
    public static final class Batch {
        final List<Point> points;
        /** Next sequence value at snapshot time. */
        final long mark;

        public Batch(List<Point> points, long mark) {
            this.points = points;
            this.mark = mark;
        }
    }

    private static String row(Point p) {
        // Locale.US keeps '.' as the decimal point so parse() can read it back. Rows always have
        // five fields, so a legacy point is written back with seq -1.
        return String.format(Locale.US, "%d,%.6f,%.6f,%.1f,%d\n", p.t, p.lat, p.lng, p.acc, p.seq);
    }

    // --- in-memory snapshot -------------------------------------------------------
    // The parsed queue is cached in memory so that appends and reads do not re-parse the
    // file. Every mutation runs under LOCK and refreshes or drops this cache.
    private static final String TEMP = ".tmp"; // suffix of the temp file used by rewrites
    private static ArrayList<Point> rawCache;
    private static ArrayList<Point> sortedCache;
    private static long cacheLen = -1;

    private static void cacheDrop() { rawCache = null; sortedCache = null; cacheLen = -1; }

    private static List<Point> rawLocked(Context c) {
        File f = file(c);
        long len = f.exists() ? f.length() : 0;
        // The cache is keyed on file length alone; every writer here updates cacheLen or drops the
        // cache.
        if (rawCache != null && cacheLen == len) return rawCache;
        ArrayList<Point> out = new ArrayList<>();
        if (f.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    Point p = parse(line);
                    if (p != null) out.add(p);
                }
            } catch (IOException e) {
                // A partial read is returned but not cached, so the next call re-reads the file.
                cacheDrop();
                return out;
            }
        }
        rawCache = out; sortedCache = null; cacheLen = len; // invalidate the sorted view
        return out;
    }

    private static ArrayList<Point> sorted(ArrayList<Point> in) {
        // Sorts in place and returns the same list. Collections.sort is stable, so equal times
        // keep file order.
        Collections.sort(in, new PointComparator());
        return in;
    }

    /** Orders points by time t, oldest first. */
    static int compareByTime(Point a, Point b) {
        return Long.compare(a.t, b.t);
    }

    private static List<Point> sortedLocked(Context c) {
        List<Point> raw = rawLocked(c);
        // Built from a copy, so rawCache keeps file order.
        if (sortedCache == null) sortedCache = sorted(new ArrayList<>(raw));
        return sortedCache;
    }

    /**
     * Points above {@code afterT}, oldest first, capped at {@code max}; past the cap only to take
     * the rest of the points that share the last time.
     */
    public static Batch read(Context c, long afterT, int max) {
        synchronized (LOCK) {
            List<Point> all = sortedLocked(c);
            // Skip to the first point strictly after afterT (binary search over the sorted queue).
            int lo = 0;
            int hi = all.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                // Times 10,20,20,30 with afterT 20 give lo 3, so the batch starts at 30.
                if (all.get(mid).t <= afterT) lo = mid + 1; else hi = mid;
            }
            // The cap never splits points of one time: the next read starts strictly after that
            // time and ack drops by it, so a split-off point would never be uploaded.
            int end = Math.min(all.size(), lo + max);
            while (end > lo && end < all.size() && all.get(end).t == all.get(end - 1).t) end++;
            // Copied, so the batch does not change when the cache is appended to.
            List<Point> slice = new ArrayList<>(all.subList(lo, end));
            // Taken under the same lock as the slice, so every point appended later gets seq >=
            // mark.
            return new Batch(slice, prefs(c).getLong("seq", 0));
        }
    }

    /** Write temp then rename. Caller holds LOCK. */
    private static void rewriteLocked(Context c, ArrayList<Point> pts) {
        File f = file(c);
        File tmp = new File(f.getPath() + TEMP);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // 44 chars is a rough row size, used only to presize the buffer.
            StringBuilder sb = new StringBuilder(pts.size() * 44);
            for (Point p : pts) sb.append(row(p));
            out.write(sb.toString().getBytes("UTF-8"));
            // Synced before the rename, so the renamed file has its full content on disk.
            out.getFD().sync();
        } catch (IOException e) {
            // On failure the old file stays as it was and lines is not updated.
            tmp.delete();
            cacheDrop();
            return;
        }
        // If renaming over the existing file fails, the old file is removed and the rename
        // retried.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
        // New content, new snapshot: set here rather than dropped, so the next read does not
        // re-parse the file.
        prefs(c).edit().putInt("lines", pts.size()).apply();
        // pts becomes the cache, so callers must not modify it afterwards.
        rawCache = pts;
        sortedCache = new ArrayList<>(pts); // pts is oldest-first, which is the sorted order
        cacheLen = f.exists() ? f.length() : 0;
    }
}

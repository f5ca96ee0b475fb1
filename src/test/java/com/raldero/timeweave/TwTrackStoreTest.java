/*
 * Checks TwTrackStore's point queue: the CSV file tw_track_queue.csv in the files dir, whose rows
 * hold a time, three numbers and a sequence, plus the lines and seq counters kept in its
 * preferences. Each test starts from clear and writes raw rows where it needs exact file contents.
 * It then goes through append, read, ack and count.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/** The rules of the point queue on disk. */
@RunWith(RobolectricTestRunner.class)
public class TwTrackStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TwTrackStore.clear(app);
    }

    private static void write(final Context c, final String rows) throws IOException {
        try (FileWriter out = new FileWriter(new File(c.getFilesDir(), "tw_track_queue.csv"))) {
            out.write(rows);
        }
    }

    /** Seeds the queue file with {@code rows} rows in shuffled time order (times 1 to rows) and their count. */
    static void seed(final Context c, final int rows) throws IOException {
        TwTrackStore.clear(c);
        final StringBuilder sb = new StringBuilder();
        // i * 7919 % rows + 1 visits each time from 1 to rows once, in shuffled order, when 7919
        // shares no factor with rows. For rows = 5, i = 0 to 4 gives times 1, 5, 4, 3, 2, and the
        // sequence column is i.
        for (int i = 0; i < rows; i++) sb.append(i * 7919L % rows + 1).append(",1.0,2.0,3.0,").append(i).append('\n');
        write(c, sb.toString());
        // The counters are set to match the seeded file, as appends would have left them.
        TwTrackStore.prefs(c).edit().putInt("lines", rows).putLong("seq", rows).apply();
    }

    private List<TwTrackStore.Point> all() {
        // Reads every row from time 0.
        return TwTrackStore.read(app, 0, Integer.MAX_VALUE / 2).points;
    }

    @Test
    public void appendStampsTheSequenceOnlyWhileEnabledAndSurvivesATornLastLine() throws IOException {
        // While recording is disabled, append writes nothing.
        TwTrackStore.append(app, new TwTrackStore.Point(500, 1, 2, 3));
        assertEquals(0, all().size());

        // The file ends with a torn row, which append must leave out of the readable queue. The
        // new point is stamped with seq 5 in place of its own 99, and seq rises to 6.
        write(app, "1000,1.0,2.0,3.0,0\n2000,1.0,2.");
        TwTrackStore.prefs(app).edit().putBoolean("enabled", true).putLong("seq", 5).apply();
        TwTrackStore.append(app, new TwTrackStore.Point(3000, 1, 2, 3, 99));
        final List<TwTrackStore.Point> points = all();
        assertEquals(2, points.size());
        assertEquals(3000, points.get(1).t);
        assertEquals(5, points.get(1).seq);
        assertEquals(6, TwTrackStore.prefs(app).getLong("seq", 0));
    }

    @Test
    public void readStartsAfterTheTimeAndCaps() throws IOException {
        // Rows are written out of time order; read returns them by time, then by sequence, taking
        // only times after since, up to the limit. mark is the current seq, 4.
        write(app, "20,1,2,3,1\n30,1,2,3,3\n10,1,2,3,0\n20,1,2,3,2\n");
        TwTrackStore.prefs(app).edit().putLong("seq", 4).apply();
        final TwTrackStore.Batch after = TwTrackStore.read(app, 20, 10);
        assertEquals(1, after.points.size());
        assertEquals(30, after.points.get(0).t);
        assertEquals(4, after.mark);
        final List<TwTrackStore.Point> first = TwTrackStore.read(app, 0, 3).points;
        assertEquals(3, first.size());
        assertEquals(10, first.get(0).t);
        assertEquals(1, first.get(1).seq);
        assertEquals(2, first.get(2).seq);
    }

    @Test
    public void ackDropsByTimeAndKeepsAtOrAboveTheMark() throws IOException {
        // Only the first four rows are valid: a time of 0, a second field of 91, a third of 181,
        // text, too few fields and too many are all skipped. Rows without a sequence read as seq
        // -1.
        write(app, "4000,1,2,3\n6000,1,2,3\n5000,1,2,3,40\n7000,1,2,3,120\n"
            + "0,1,2,3,1\n100,91,2,3,2\n100,1,181,3,2\nabc\n1,2\n100,1,2,3,4,5\n");
        assertEquals(4, all().size());
        assertEquals(-1, all().get(0).seq);
        // upTo 5000 with mark 100 drops 4000 and 5000 but keeps 7000, whose seq 120 is at or above
        // the mark; the 2 remaining rows are returned.
        assertEquals(2, TwTrackStore.ack(app, 5000, 100));
        assertEquals(2, TwTrackStore.count(app));
        assertEquals(6000, all().get(0).t);
        // A mark of -1 keeps nothing back, so 6000 is dropped by time alone and 1 row remains.
        assertEquals(1, TwTrackStore.ack(app, 6500, -1));
        assertEquals(7000, all().get(0).t);
    }

    @Test
    public void trimPast60000RowsKeepsTheNewest45000ByTime() throws IOException {
        // 60000 seeded rows plus one append pass the limit; the newest 45000 by time are kept,
        // times 15002 through 60001.
        seed(app, 60000);
        TwTrackStore.prefs(app).edit().putBoolean("enabled", true).apply();
        TwTrackStore.append(app, new TwTrackStore.Point(60001, 1, 2, 3));
        final List<TwTrackStore.Point> points = all();
        assertEquals(45000, points.size());
        assertEquals(45000, TwTrackStore.count(app));
        assertEquals(15002, points.get(0).t);
        assertEquals(60001, points.get(44999).t);
    }
}

/*
 * Unit-tests the event and station UDFs by calling exec directly on hand-built bags, with no Pig
 * server. Helpers build event points as second offsets from a fixed start and station points as
 * one-letter ids along a line of longitude. A further helper renders each output row as text. Each
 * test pins one rule: the thirty-minute run length, the latitude markers, the stay gap, station
 * grouping, or the handling of bad input.
 */
package quateLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.junit.Test;

/**
 * The rules the jobs rest on, through exec. A point is {lon, lat, seconds}; an event row is shown
 * as the indexes of its points, a station row as its points' ids and the counts.
 */
public class RulesTest {

  private static final TupleFactory tuples = TupleFactory.getInstance();
  /**
   * Base time for events; every point's time is this plus its offset, so durations in the tests
   * are differences of offsets.
   */
  private static final LocalDateTime start = LocalDateTime.parse("2026-03-02T08:00:00");

  /** Event points: (id, index, lon, lat, ISO time). */
  private static Tuple events(Object... points) {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    for (int k = 0; k < points.length; k++) {
      Object[] p = (Object[]) points[k];
      // Index k becomes the point's second field, which rows prints. LocalDateTime.toString drops
      // zero seconds, so whole-minute offsets give times without a seconds part, while 1801 gives
      // one with seconds.
      bag.add(tuples.newTuple(Arrays.asList("v", k, p[0], p[1], start.plusSeconds((Integer) p[2]).toString())));
    }
    // The bag is wrapped in a one-field tuple, the form in which Pig passes a single bag argument
    // to exec.
    return tuples.newTuple(bag);
  }

  /** Station points: (id, lon, lat). */
  private static Tuple stations(String ids, double... lons) {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    for (int k = 0; k < lons.length; k++) {
      // Each id is one character of ids, so ids must be at least as long as lons. All stations
      // share latitude 10, so distances come from longitude alone.
      bag.add(tuples.newTuple(Arrays.<Object>asList(ids.substring(k, k + 1), lons[k], 10.0)));
    }
    return tuples.newTuple(bag);
  }

  private static Object[] p(double lon, double lat, int seconds) {
    return new Object[] {lon, lat, seconds};
  }

  private static List<String> rows(EvalFunc<DataBag> udf, Tuple input) throws IOException {
    List<String> rows = new ArrayList<String>();
    for (Tuple row : udf.exec(input)) {
      StringBuilder text = new StringBuilder();
      for (Object field : row.getAll()) {
        Tuple t = (Tuple) field;
        text.append(text.length() == 0 ? "" : " ")
            .append(t.size() == 5 ? t.get(1) : t.size() == 3 && "a".equals(t.get(0)) ? t.get(1) + "/" + t.get(2) : t.get(0));
      }
      rows.add(text.toString());
    }
    return rows;
  }

  private static List<String> list(String... rows) {
    return Arrays.asList(rows);
  }

  @Test
  public void runsMustLastStrictlyMoreThanThirtyMinutes() throws IOException {
    List<EvalFunc<DataBag>> udfs = Arrays.<EvalFunc<DataBag>>asList(new DeteEvent2019(), new DeteEventNew2(),
        new DeteEventNewStay1(), new DeteEventNewStay2(), new DeteEventNewStay3());
    for (EvalFunc<DataBag> udf : udfs) {
      // Offsets 0 to 1800 span exactly thirty minutes and give nothing; at 1801, points 0 to 2
      // form the row 0 2 1.
      assertEquals(list(), rows(udf, events(p(5, 10, 0), p(5, 10, 900), p(5, 10, 1800))));
      assertEquals(list("0 2 1"), rows(udf, events(p(5, 10, 0), p(5, 10, 900), p(5, 10, 1801))));
    }
  }

  @Test
  public void exactPositionAgainstTheRadiusFromTheFirstPoint() throws IOException {
    // 0.0009 degrees of longitude at latitude 10 is about 98 m, so point 2 is 197 m from point 0.
    Tuple drifting = events(p(5, 10, 0), p(5.0009, 10, 2400), p(5.0018, 10, 3000), p(6, 10, 3100));
    assertEquals(list("0 1 1"), rows(new DeteEventNew2(), drifting));
    assertEquals(list(), rows(new DeteEvent2019(), drifting));
    assertEquals(list(), rows(new DeteEventNewStay1(), drifting));
    // After a row the scan resumes at j+1: point 2 starts no run, point 3 does.
    Tuple skipped = events(p(5, 10, 0), p(5, 10, 2400), p(6, 10, 2500), p(7, 10, 2600), p(7, 10, 5000));
    assertEquals(list("0 1 1", "3 4 4"), rows(new DeteEvent2019(), skipped));
  }

  @Test
  public void latitudeMarkersTakeTheFirstPointAfterTheRunOrEndTheScan() throws IOException {
    // Latitudes 0 and 30 act as markers. Each run 0 to 2 lasts 2400 s, and point 3 is the first
    // point after it.
    Tuple atZero = events(p(5, 0, 0), p(5, 0, 900), p(5, 0, 2400), p(6, 0, 2500));
    Tuple atThirty = events(p(5, 30, 0), p(5, 30, 900), p(5, 30, 2400), p(6, 30, 2500));
    // A marker run that reaches the last point has no point after it and emits nothing.
    Tuple runToTheEnd = events(p(5, 0, 0), p(5, 0, 900), p(5, 0, 2400));
    for (EvalFunc<DataBag> udf : Arrays.<EvalFunc<DataBag>>asList(new DeteEventNew2(), new DeteEventNewStay1(),
        new DeteEventNewStay2(), new DeteEventNewStay3())) {
      assertEquals(list("0 2 3"), rows(udf, atZero));
      assertEquals(list(), rows(udf, runToTheEnd));
    }
    // DeteEvent2019 keeps point 1 as the third field at latitude 0; at latitude 30 only Stay2 and
    // Stay3 take point 3.
    assertEquals(list("0 2 1"), rows(new DeteEvent2019(), atZero));
    assertEquals(list("0 2 1"), rows(new DeteEventNew2(), atThirty));
    assertEquals(list("0 2 1"), rows(new DeteEventNewStay1(), atThirty));
    assertEquals(list("0 2 3"), rows(new DeteEventNewStay2(), atThirty));
    assertEquals(list("0 2 3"), rows(new DeteEventNewStay3(), atThirty));
  }

  @Test
  public void aGapOfThirtyMinutesOrMoreIsALongTermStay() throws IOException {
    // Points 0 to 1 and 2 to 3 are each exactly 1800 s apart, so each pair is a stay; 3 to 4 is
    // only 100 s. The two versions differ only in the third point of the second row, 2 against 3.
    Tuple gap = events(p(5, 10, 0), p(6, 10, 1800), p(7, 30, 1900), p(8, 30, 3700), p(9, 10, 3800));
    assertEquals(list("0 1 0", "2 3 2"), rows(new DeteEventNewStay2(), gap));
    assertEquals(list("0 1 0", "2 3 3"), rows(new DeteEventNewStay3(), gap));
    // A 1799 s gap gives nothing; unlike runs, which need more than 1800 s, a gap of exactly 1800
    // s already counts.
    assertEquals(list(), rows(new DeteEventNewStay2(), events(p(5, 10, 0), p(6, 10, 1799))));
  }

  @Test
  public void stationRowsCountPointsAndDistinctIds() throws IOException {
    // 0.0001 degrees of longitude is 11 m, 0.01 is 1.1 km.
    // Only the points in range count, the last one too when the input ends inside a group.
    assertEquals(list("x x x 2.0/1.0", "z w w 2.0/2.0"), rows(new DeteStation2(), stations("xxyzw", 5, 5.0001, 5.01, 6, 6.0001)));
    assertEquals(list("w w w 1.0/1.0", "y y y 1.0/1.0"), rows(new DeteStation2(), stations("wxyz", 5, 5.01, 5.02, 5.03)));
    assertEquals(list("b g e 3.0/6.0"),
        rows(new DeteStation3(), stations("bcdefgh", 5, 5.0001, 5.01, 5.0101, 5.02, 5.03, 5.04)));
  }

  @Test
  public void badInputFailsExecAndANonBagSchemaIsNull() throws IOException {
    List<EvalFunc<DataBag>> udfs = Arrays.<EvalFunc<DataBag>>asList(new DeteEvent2019(), new DeteEventNew2(),
        new DeteEventNewStay1(), new DeteEventNewStay2(), new DeteEventNewStay3(), new DeteStation2(), new DeteStation3());
    for (EvalFunc<DataBag> udf : udfs) {
      boolean station = udf instanceof DeteStation2 || udf instanceof DeteStation3;
      Tuple input = station ? stations("xy", 5, 5) : events(p(5, 10, 0), p(5, 10, 900));
      ((Tuple) ((DataBag) input.get(0)).iterator().next()).set(station ? 2 : 3, "north");
      try {
        udf.exec(input);
        fail(udf + " parsed a bad coordinate");
      } catch (IOException expected) {
      }
      // A chararray input, not a bag, makes every UDF report a null output schema.
      assertNull(udf.outputSchema(new Schema(new Schema.FieldSchema("points", DataType.CHARARRAY))));
    }
    try {
      // The stations from the DeteStation3 case above, without h, make exec throw an IOException.
      new DeteStation3().exec(stations("bcdefg", 5, 5.0001, 5.01, 5.0101, 5.02, 5.03));
      fail("DeteStation3 ran past its input");
    } catch (IOException expected) {
    }
  }
}

/*
 * Runs the event and station UDFs end to end on a local Pig server and checks each flattened
 * output row against a compact text form. Setup registers the shared input relations once. Each
 * test then calls run, which defines the UDF, feeds it each group's bag in time order, checks the
 * output schema and renders the rows. All tests share one static PigServer, and each adds aliases
 * named after its own UDF.
 */
package quateLor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each UDF in Pig local mode over example/points.csv, joined as example/stops.pig joins it.
 * A row is shown as its points (vehicle and seq, or id and time) and, for stations, the counts.
 */
public class PigJobsTest {

  private static PigServer pig;

  @BeforeClass
  public static void load() throws Exception {
    pig = new PigServer(ExecType.LOCAL);
    pig.registerQuery("points = LOAD 'example/points.csv' USING PigStorage(',')"
        + " AS (vehicle:chararray, seq:int, lon:double, lat:double, time:chararray);");
    // Event UDFs get one bag per vehicle.
    pig.registerQuery("by_vehicle = GROUP points BY vehicle;");
    // Drops seq and renames vehicle to id, giving the four-field points the station UDFs read.
    pig.registerQuery("located = FOREACH points GENERATE vehicle AS id, lon, lat, time;");
    // One group of all vehicles' points, so a station UDF sees the whole data set in one bag.
    pig.registerQuery("everything = GROUP located ALL;");
  }

  private static List<String> run(String udf, String argument, String grouped, String bag, int width)
      throws Exception {
    // The argument lands inside the constructor call, so it is a quoted Pig literal such as '1',
    // or empty.
    pig.registerQuery("DEFINE " + udf + " quateLor." + udf + "(" + argument + ");");
    // FLATTEN makes every tuple of the returned bag its own output row.
    pig.registerQuery("out_" + udf + " = FOREACH " + grouped + " { sorted = ORDER " + bag
        + " BY time; GENERATE FLATTEN(" + udf + "(sorted)); };");
    Schema schema = pig.dumpSchema("out_" + udf);
    assertEquals(width, schema.size());
    for (int k = 0; k < width; k++) {
      // Flattened aliases carry a scope prefix ending in ::, which is stripped before the
      // comparison.
      assertEquals("elem" + (k + 1), schema.getField(k).alias.replaceAll(".*::", ""));
    }
    if (width == 4) {
      assertEquals("{chararray,charnum: double,carnum: double}", schema.getField(3).schema.toString());
    }
    List<String> rows = new ArrayList<String>();
    for (Iterator<Tuple> it = pig.openIterator("out_" + udf); it.hasNext(); ) {
      StringBuilder row = new StringBuilder();
      for (Object field : it.next().getAll()) {
        List<Object> f = ((Tuple) field).getAll();
        // Width 5 prints vehicle plus seq, as a0; width 4 prints id plus characters 11 to 15 of
        // the time, its HH:mm, as a08:00; counts print their three values with slashes, as
        // a/1.0/1.0.
        row.append(row.length() == 0 ? "" : " ").append(f.size() == 5 ? "" + f.get(0) + f.get(1)
            : f.size() == 4 ? f.get(0) + f.get(3).toString().substring(11, 16)
            : f.get(0) + "/" + f.get(1) + "/" + f.get(2));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  public void deteEvent2019() throws Exception {
    assertEquals(Arrays.asList("a0 a3 a2", "b0 b2 b1"), run("DeteEvent2019", "", "by_vehicle", "points", 3));
  }

  @Test
  public void deteEventNew2() throws Exception {
    assertEquals(Arrays.asList("a0 a3 a2", "a5 a8 a7", "b0 b2 b3"),
        run("DeteEventNew2", "'1'", "by_vehicle", "points", 3));
  }

  @Test
  public void deteEventNewStay1() throws Exception {
    assertEquals(Arrays.asList("a0 a3 a2", "b0 b2 b3"), run("DeteEventNewStay1", "", "by_vehicle", "points", 3));
  }

  @Test
  public void deteEventNewStay2() throws Exception {
    assertEquals(Arrays.asList("a0 a3 a2", "a10 a11 a10", "b0 b2 b3", "b4 b5 b4"),
        run("DeteEventNewStay2", "", "by_vehicle", "points", 3));
  }

  @Test
  public void deteEventNewStay3() throws Exception {
    assertEquals(Arrays.asList("a0 a3 a2", "a10 a11 a10", "b0 b2 b3", "b4 b5 b5"),
        run("DeteEventNewStay3", "", "by_vehicle", "points", 3));
  }

  @Test
  public void deteStation2() throws Exception {
    assertEquals(Arrays.asList("a08:00 a08:00 a08:00 a/1.0/1.0", "a08:10 a08:10 a08:10 a/1.0/1.0",
        "a08:20 a08:40 a08:40 a/2.0/1.0", "a08:45 a08:45 a08:45 a/1.0/1.0", "a08:50 a08:50 a08:50 a/1.0/1.0",
        "a09:00 a09:25 a09:10 a/3.0/1.0", "b09:32 b09:32 b09:32 a/1.0/1.0", "b09:37 b09:37 b09:37 a/1.0/1.0",
        "a10:20 a10:20 a10:20 a/1.0/1.0"), run("DeteStation2", "", "everything", "located", 4));
  }

  @Test
  public void deteStation3() throws Exception {
    // Rows mix vehicles because everything holds both vehicles' points in one time-ordered bag.
    assertEquals(Arrays.asList("a08:00 b08:17 a08:10 a/1.0/2.0", "a08:40 b08:47 a08:45 a/1.0/2.0",
        "b08:52 b09:32 a09:25 a/3.0/2.0", "b09:37 a10:25 a10:20 a/1.0/2.0"),
        run("DeteStation3", "'1'", "everything", "located", 4));
  }
}

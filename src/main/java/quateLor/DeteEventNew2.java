package quateLor;

import com.google.common.collect.ImmutableList;
import datafu.pig.geo.HaversineDistInMiles;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

/**
 * Pig UDF that emits a tuple for each run of points staying within 150 m of the run's first point
 * for more than 30 minutes.
 */
public class DeteEventNew2 extends EvalFunc<DataBag> {

  private static final BagFactory bagFactory = BagFactory.getInstance();
  private static final TupleFactory tupleFactory = TupleFactory.getInstance();
  private static long lookahead_steps;

  public DeteEventNew2() {
    lookahead_steps = 1;
  }

  public DeteEventNew2(String lookahead_steps) {
    // Integer.valueOf throws NumberFormatException on non-numeric text.
    this.lookahead_steps = Integer.valueOf(lookahead_steps).intValue();
  }


  // input: the points, first and last index to scan
  // output: stop events added to outputBag

  private void generatePairs(ArrayList<Tuple> input, int start, int end, DataBag outputBag) throws NumberFormatException, IOException {
    int i = start;
    while (i+1<=end){
       int j = i+1;

       Tuple elem1 = input.get(i);
       Tuple elem2 = input.get(j);

       HaversineDistInMiles haveDistMile = new HaversineDistInMiles();
       // Field 3 is read as latitude and field 2 as longitude. A null field throws here.
       double lat1 = Double.parseDouble(elem1.get(3).toString());
       double lon1 = Double.parseDouble(elem1.get(2).toString());
       double lat2 = Double.parseDouble(elem2.get(3).toString());
       double lon2 = Double.parseDouble(elem2.get(2).toString());

       //computing timespan
       DateTimeZone.setDefault(DateTimeZone.UTC);
       DateTime startTime = new DateTime(elem1.get(4).toString());
       DateTime endTime = new DateTime(elem2.get(4).toString());

       Seconds elapsed = Seconds.secondsBetween(startTime, endTime);
       long elapsedSeconds = elapsed.getSeconds();

       // Distance is always taken from elem1, not from the previous point, so the run cannot drift
       // beyond 150 m of its start. Example: points 11 to 14 lie within 150 m of point 10, point
       // 15 at 200 m: j=15, elem2 is point 14, elem3 is point 12.
       while (haveDistMile.call(lat1,lon1,lat2,lon2)*1609.344<150){  //while the real distance is less than 150 m
           j++;
           if (j>end)
               break;
           elem2 = input.get(j);
           lat2 = Double.parseDouble(elem2.get(3).toString());
           lon2 = Double.parseDouble(elem2.get(2).toString());
       }

       // j is the first point outside the radius, or end+1.
       elem2 = input.get(j-1);
       Tuple elem3 = input.get((i+j)/2);

       //computing timespan
       DateTimeZone.setDefault(DateTimeZone.UTC);
       // Timestamps without an offset are read in the UTC default just set for the whole JVM.
       DateTime startTime2 = new DateTime(elem1.get(4).toString());
       DateTime endTime2 = new DateTime(elem2.get(4).toString());

       Seconds elapsed2 = Seconds.secondsBetween(startTime2, endTime2);
       long elapsedSeconds2 = elapsed2.getSeconds();

       // The test is strict, so exactly 1800 seconds is not emitted. Out-of-order points give a
       // negative span.
       if (elapsedSeconds2 > 30*60){                              //this step should go to short-term stop table based on duration
           // This is an exact double comparison, so only a start latitude of exactly 0 takes the
           // other branch.
           if (lat1!=0){ // if the start latitude is not 0
              // Together with i++ below, the next scan starts at j+1.
              i=j;       //from where we are skipping
              outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3)));
           } else {     // if the start latitude is 0
              // This return ends the whole scan. It is reached only when the run extends to the
              // last point.
              if (j>end)
                  return; // no point follows the run, nothing to emit
              // Here the third element is the first point after the run instead of the middle one.
              elem3 = input.get(j);
              i=j;
              outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3)));   //elem3 is the end of movement, the begining of a possible stay region
           }
       }

       i++;
    }
  }

  @Override
  public DataBag exec(Tuple input) throws IOException {

    // input: a bag of tuples; fields 2 and 3 hold the coordinates, field 4 the datetime


    // pull off the relevant elements
    DataBag inputBag = (DataBag)input.get(0);

    // convert to a list of tuples
    ArrayList<Tuple> inputData = new ArrayList<Tuple>();
    for (Tuple tuple : inputBag){
        inputData.add(tuple);
    }

    // now we can grab the length
    int inputSize = inputData.size();

    try {

        DataBag outputBag = bagFactory.newDefaultBag();

        int startPos = 0;
        // An empty bag gives -1 and a single point gives 0, so the loop never runs and an empty
        // bag is returned.
        int stopPos = inputSize - 1;                //index of the last element

        generatePairs(inputData, startPos, stopPos, outputBag);
        startPos = stopPos + 1;

        return outputBag;

    } catch(Exception e) {
        // Number and date parse failures inside the scan surface as IOException.
        throw new IOException(e);
    }
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      Schema tupleSchema = new Schema();

      // this is a tuple of bags, since we accept a bag
      Schema.FieldSchema fieldSchema = input.getField(0);

      // error checking
      if( fieldSchema.type != DataType.BAG){
        throw new
            RuntimeException(
                String.format("Expected input schema to be BAG, but instead found %s",
                              DataType.findTypeName(fieldSchema.type)));
      }

      Schema.FieldSchema elementField = fieldSchema.schema.getField(0);

      tupleSchema.add(new Schema.FieldSchema("elem1", elementField.schema));
      tupleSchema.add(new Schema.FieldSchema("elem2", elementField.schema));
      tupleSchema.add(new Schema.FieldSchema("elem3", elementField.schema));

      return new Schema(
                        new Schema.FieldSchema(
                                               getSchemaName(this.getClass().getName().toLowerCase(), input),
                                               tupleSchema,
                                               DataType.BAG));

    } catch (Exception e) {
      // The non-bag RuntimeException is caught too, so a wrong input schema yields null.
      return null;
    }
  }
}

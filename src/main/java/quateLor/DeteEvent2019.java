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
 * Pig UDF that takes one bag of points and returns a bag of (first, last, middle) tuples. Each
 * tuple marks a run of identical positions that lasts more than 30 minutes.
 */
public class DeteEvent2019 extends EvalFunc<DataBag> {

  private static final BagFactory bagFactory = BagFactory.getInstance();
  private static final TupleFactory tupleFactory = TupleFactory.getInstance();
  private static long lookahead_steps;

  public DeteEvent2019() {
    lookahead_steps = 1;
  }

  public DeteEvent2019(String lookahead_steps) {
    // Integer.valueOf throws NumberFormatException on non-numeric text, so a bad argument fails
    // when the function is constructed.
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

       // Multiplying by 1609.344 turns miles into metres. The run is measured from elem1, and only
       // an exactly zero distance extends it.
       while (haveDistMile.call(lat1,lon1,lat2,lon2)*1609.344==0){  //while the following points stay at the same position
           j++;
           if (j>end)
               break;
           elem2 = input.get(j);
           lat2 = Double.parseDouble(elem2.get(3).toString());
           lon2 = Double.parseDouble(elem2.get(2).toString());
       }

       // j is now the first differing point, or end+1. Example: i=4, points 5 to 7 equal point 4,
       // point 8 differs: j=8, elem2 is point 7, elem3 is point 6.
       elem2 = input.get(j-1);
       Tuple elem3 = input.get((i+j)/2);

       //computing timespan
       DateTimeZone.setDefault(DateTimeZone.UTC);
       // The JVM-wide default zone was just set to UTC, so timestamps without an offset are read
       // as UTC.
       DateTime startTime = new DateTime(elem1.get(4).toString());
       DateTime endTime = new DateTime(elem2.get(4).toString());

       //measure time difference
       Seconds elapsed = Seconds.secondsBetween(startTime, endTime);
       // This is negative when elem2 precedes elem1, so points must arrive in time order.
       long elapsedSeconds = elapsed.getSeconds();

       // The test is strict, so a run of exactly 1800 seconds is not emitted.
       if (elapsedSeconds > 30*60){                              //this step should go to short-term stop table based on duration
           // Together with i++ below, the next scan starts at j+1.
           i=j;
           outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3)));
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
        // An empty bag gives -1 and a single point gives 0. In both cases the loop never runs and
        // an empty bag is returned.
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
      // The RuntimeException thrown for a non-bag input is caught here too, so a wrong input
      // schema yields null.
      return null;
    }
  }
}

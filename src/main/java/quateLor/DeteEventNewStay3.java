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
 * Pig UDF with two kinds of event. Short-term events are runs of identical positions lasting over
 * 30 minutes. Long-term events are consecutive points 30 minutes or more apart. A start latitude
 * of 0 or 30 changes the third element in both.
 */
public class DeteEventNewStay3 extends EvalFunc<DataBag> {

  private static final BagFactory bagFactory = BagFactory.getInstance();
  private static final TupleFactory tupleFactory = TupleFactory.getInstance();
  private static long lookahead_steps;

  public DeteEventNewStay3() {
    lookahead_steps = 1;
  }

  public DeteEventNewStay3(String lookahead_steps) {
    this.lookahead_steps = Integer.valueOf(lookahead_steps).intValue();
  }


  // input: the points, first and last index to scan
  // output: stop and stay events added to outputBag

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
       // Timestamps without an offset are read in the UTC default just set for the whole JVM.
       DateTime startTime = new DateTime(elem1.get(4).toString());
       DateTime endTime = new DateTime(elem2.get(4).toString());

       Seconds elapsed = Seconds.secondsBetween(startTime, endTime);
       long elapsedSeconds = elapsed.getSeconds();

       // This compares only points i and i+1. A gap of exactly 1800 seconds goes to the long-term
       // branch, and a negative gap from unordered points stays here.
       if (elapsedSeconds < 30*60)
       {
           // Only an exactly zero distance from elem1 extends the run.
           while (haveDistMile.call(lat1,lon1,lat2,lon2)*1609.344==0){  //while the following points stay at the same position
               j++;
               if (j>end)
                   break;
               elem2 = input.get(j);
               lat2 = Double.parseDouble(elem2.get(3).toString());
               lon2 = Double.parseDouble(elem2.get(2).toString());
           }

           // j is the first differing point, or end+1. Example: i=6, points 7 and 8 equal point 6,
           // point 9 differs: elem2 is point 8, elem3 is point 7.
           elem2 = input.get(j-1);
           Tuple elem3 = input.get((i+j)/2);

           //computing timespan
           DateTimeZone.setDefault(DateTimeZone.UTC);
           DateTime startTime2 = new DateTime(elem1.get(4).toString());
           DateTime endTime2 = new DateTime(elem2.get(4).toString());

           Seconds elapsed2 = Seconds.secondsBetween(startTime2, endTime2);
           long elapsedSeconds2 = elapsed2.getSeconds();

           // The test is strict, so a run of exactly 1800 seconds emits nothing.
           if (elapsedSeconds2 > 30*60){                              //this step should go to short-term stop table based on duration
               // These are exact double comparisons, so only latitudes of exactly 0 or 30 take the
               // other branch.
               if (lat1!=0 && lat1!=30){ // if the start latitude is neither 0 nor 30    // ZB-STOP
                  i=j;       //from where we are skipping
                  outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3)));
               } else {     // otherwise         // BE-STOP(miss)
                  // This return ends the whole scan, because the run reached the last point.
                  if (j>end)
                      return; // no point follows the run, nothing to emit
                  // The third element becomes the first point after the run.
                  elem3 = input.get(j);
                  i=j;
                  outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3)));   //elem3 is the end of movement, the begining of a possible stay region
               }
           }//short-term stop end
      }
      else{ // longterm stop
        // elem2 is still point i+1, so with i++ the next scan starts at i+2 in both branches.
        // Example: point 3 followed by point 4 forty minutes later emits (3, 4, 3) here and (3, 4,
        // 4) below.
        if (lat1!=0 && lat1!=30){  // ZREG-STOP
       		i=j;     //from where we are skipping
       		outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem1)));
        }
        else{     // BEREG-STOP
        	i=j;     //from where we are skipping
       		outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem2)));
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
        // An empty bag gives -1 and a single point gives 0, so an empty bag is returned.
        int stopPos = inputSize - 1;                //index of the last element

        generatePairs(inputData, startPos, stopPos, outputBag);
        startPos = stopPos + 1;

        return outputBag;

    } catch(Exception e) {
        // Parse failures inside the scan surface as IOException.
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

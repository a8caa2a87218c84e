/*
 * Splits a bag of points into groups of consecutive points lying within 150 metres of each group's
 * first point, and returns one output tuple per group. Each input tuple holds an identifier in
 * field 0, longitude in field 1 and latitude in field 2. exec copies the bag into a list and
 * passes the whole index range to generatePairs, which walks the list group by group and fills the
 * output bag. Each output tuple carries the group's first point, its last point, a middle point
 * and a counts tuple with the number of points and the number of distinct identifiers.
 * outputSchema describes that nested layout, reusing the input element schema for the three point
 * fields.
 */
package quateLor;

import com.google.common.collect.ImmutableList;
import datafu.pig.geo.HaversineDistInMiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class DeteStation2 extends EvalFunc<DataBag> {
    private static final BagFactory bagFactory = BagFactory.getInstance();
    private static final TupleFactory tupleFactory = TupleFactory.getInstance();

    /**
     * Static and assigned by both constructors, so every instance shares the value set by the last
     * one built; the string constructor parses it with Integer.valueOf, which throws
     * NumberFormatException for non-numeric text.
     */
    private static long lookahead_steps;

    public DeteStation2() {
        lookahead_steps = 1;
    }

    public DeteStation2(String lookahead_steps) {
        DeteStation2.lookahead_steps = Integer.valueOf(lookahead_steps);
    }

    private void generatePairs(ArrayList<Tuple> input, int start, int end, DataBag outputBag) throws NumberFormatException, IOException {
        // Group following points that lie within 150 m (miles * 1609.344) of the group's first point
        for (int i = start; i + 1 <= end; i++) {
            // charnum starts at 1 to count elem1 itself, and each point that joins the group adds
            // one.
            double charnum = 1;
            double carnum = 1;
            int j = i + 1;
            Tuple elem1 = input.get(i);
            Tuple elem2 = input.get(j);
            //计算空间距离，累计车辆数
            HaversineDistInMiles haveDistMile = new HaversineDistInMiles();
            // Coordinates go through toString and parseDouble, so fields may be numbers or numeric
            // strings; any other text throws NumberFormatException, which exec rethrows as
            // IOException.
            double lat1 = Double.parseDouble(elem1.get(2).toString());
            double lon1 = Double.parseDouble(elem1.get(1).toString());
            double lat2 = Double.parseDouble(elem2.get(2).toString());
            double lon2 = Double.parseDouble(elem2.get(1).toString());
            ArrayList arr = new ArrayList();
            ArrayList distarr = new ArrayList();
            arr.add(elem1.get(0).toString());
            // lat1 and lon1 never change inside the loop, so every candidate is measured against
            // elem1 rather than against the previous point; miles times 1609.344 gives metres.
            while (haveDistMile.call(lat1, lon1, lat2, lon2) * 1609.344 < 150) {
                //计算车辆累计个数
                charnum = charnum + 1;
                arr.add(elem2.get(0).toString());
                j++;
                // When j passes end the loop breaks with j equal to end + 1, so the later
                // input.get(j - 1) still reads the last list entry.
                if (j <= end) {
                    //计算空间距离
                    elem2 = input.get(j);
                    lat2 = Double.parseDouble(elem2.get(2).toString());
                    lon2 = Double.parseDouble(elem2.get(1).toString());
                } else
                    break;
            }
            // j now indexes the first point outside the group, so j - 1 is its last member; if no
            // point joined, j - 1 equals i and elem2 is elem1 again.
            elem2 = input.get(j - 1);
            // Integer division picks the middle index: a group starting at 0 with j = 3 gives
            // input.get(1).
            Tuple elem3 = input.get((i + j) / 2);
            // With the for-loop increment added, the next group starts at index j + 1.
            i = j;

            //去重计算每个形状中出现的不同车牌的数量，从而得到carnum
            Iterator it = arr.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (!distarr.contains(obj)) {
                    distarr.add(obj);
                }
            }
            carnum = distarr.size();

//            生成元组，包含两个指标charnum和carnum
            Tuple elem4 = TupleFactory.getInstance().newTuple(3);
            // The constant label "a" fills the unnamed chararray field that outputSchema declares
            // first in elem4.
            elem4.set(0, "a");
            elem4.set(1, charnum);
            elem4.set(2, carnum);

            // Output order matches the names elem1 to elem4 in outputSchema: first point, last
            // point, middle point, counts.
            outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3, elem4)));
        }
    }

    /**
     * Only field 0 of the input is read and it must be a bag; its tuples are copied into a list so
     * generatePairs can index them. An empty bag, or one with a single tuple, gives an empty
     * output bag because the loop needs i + 1 <= end.
     */
    @Override
    public DataBag exec(Tuple input) throws IOException {
        DataBag inputBag = (DataBag) input.get(0);
        ArrayList<Tuple> inputData = new ArrayList<Tuple>();

        for (Tuple tuple : inputBag) {
            inputData.add(tuple);
        }
        int inputSize = inputData.size();
        try {
            DataBag outputBag = bagFactory.newDefaultBag();
            int startPos = 0;
            int stopPos = inputSize - 1;
            //                Consider tuples from start to stop
            generatePairs(inputData, startPos, stopPos, outputBag);
            startPos = stopPos + 1;
            return outputBag;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The RuntimeException for a non-bag input is caught by the same try, so that case, like any
     * other failure, returns null.
     */
    @Override
    public Schema outputSchema(Schema input) {
        try {
            Schema tupleSchema = new Schema();
            Schema.FieldSchema fieldSchema = input.getField(0);
            if (fieldSchema.type != DataType.BAG) {
                throw new RuntimeException(String.format(
                        "Expected input schema to be BAG, but instead found %s",
                        DataType.findTypeName(fieldSchema.type)));
            }
            // The bag's single field is its element tuple, and that tuple's inner schema is reused
            // for each of the three point fields.
            Schema.FieldSchema elementField = fieldSchema.schema.getField(0);
            tupleSchema.add(new Schema.FieldSchema("elem1", elementField.schema));
            tupleSchema.add(new Schema.FieldSchema("elem2", elementField.schema));
            tupleSchema.add(new Schema.FieldSchema("elem3", elementField.schema));
            Schema countsSchema = new Schema(new Schema.FieldSchema(null, DataType.CHARARRAY));
            countsSchema.add(new Schema.FieldSchema("charnum", DataType.DOUBLE));
            countsSchema.add(new Schema.FieldSchema("carnum", DataType.DOUBLE));
            tupleSchema.add(new Schema.FieldSchema("elem4", countsSchema));
            return new Schema(new Schema.FieldSchema(
                    getSchemaName(this.getClass().getName().toLowerCase(), input),
                    tupleSchema, DataType.BAG));
        } catch (Exception e) {
            return null;
        }
    }
}

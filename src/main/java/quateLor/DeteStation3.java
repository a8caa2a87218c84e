/*
 * Chains four consecutive groups of points into one output record and returns one tuple per chain,
 * walking a bag of points in bag order. Each input tuple holds an identifier in field 0, longitude
 * in field 1 and latitude in field 2. A group is anchored at a point and absorbs the following
 * points that lie within 150 metres of that anchor; the next group's anchor is the first point
 * that failed that test. exec copies the bag into a list and hands the full index range to
 * generatePairs. For each chain, generatePairs emits the first point, the last point of the fourth
 * group, a middle point and a counts tuple. outputSchema declares that same nested layout.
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

public class DeteStation3 extends EvalFunc<DataBag> {
    private static final BagFactory bagFactory = BagFactory.getInstance();
    private static final TupleFactory tupleFactory = TupleFactory.getInstance();

    /**
     * Static and assigned by both constructors, so every instance shares the value from the last
     * one built; Integer.valueOf throws NumberFormatException for non-numeric text.
     */
    private static long lookahead_steps;

    public DeteStation3() {
        lookahead_steps = 1;
    }

    public DeteStation3(String lookahead_steps) {
        DeteStation3.lookahead_steps = Integer.valueOf(lookahead_steps);
    }

    private void generatePairs(ArrayList<Tuple> input, int start, int end, DataBag outputBag) throws NumberFormatException, IOException {
        // Chain four groups of points; each group holds the points within 150 m of its first point
        for (int i = start; i + 1 <= end; i++) {
            // charnum starts at 1 for elem1. Only points absorbed into a group add one; the
            // anchors of groups two to four do not.
            double charnum = 1;
            double carnum = 1;

            // arr gathers the identifier of every anchor and every absorbed point across all four
            // groups, so carnum counts distinct identifiers over the whole chain.
            ArrayList arr = new ArrayList();
            ArrayList distarr = new ArrayList();

            int j = i + 1;
            Tuple elem1 = input.get(i);
            Tuple elem2 = input.get(j);
            //计算空间距离，累计车辆数
            HaversineDistInMiles haveDistMile = new HaversineDistInMiles();
            // Coordinates go through toString and parseDouble, so fields may be numbers or numeric
            // strings; other text throws NumberFormatException, which exec rethrows as
            // IOException.
            double lat1 = Double.parseDouble(elem1.get(2).toString());
            double lon1 = Double.parseDouble(elem1.get(1).toString());
            double lat2 = Double.parseDouble(elem2.get(2).toString());
            double lon2 = Double.parseDouble(elem2.get(1).toString());
            arr.add(elem1.get(0).toString());
            // Every candidate is measured against elem1, since lat1 and lon1 stay fixed; miles
            // times 1609.344 gives metres.
            while (haveDistMile.call(lat1, lon1, lat2, lon2) * 1609.344 < 150) {
                //计算车辆累计个数
                charnum = charnum + 1;
                arr.add(elem2.get(0).toString());
                j++;
                // If j passes end the loop breaks with j equal to end + 1.
                if (j <= end) {
                    //计算空间距离
                    elem2 = input.get(j);
                    lat2 = Double.parseDouble(elem2.get(2).toString());
                    lon2 = Double.parseDouble(elem2.get(1).toString());
                } else
                    break;
            }

            // 2nd point
            int i0 = j;
            // The second group is anchored at j, the first point that did not join group one. The
            // input.get(j) on the next lines has no bounds check, so if the anchor is the last
            // point, or the previous loop broke at end + 1, the call throws and exec rethrows it
            // as IOException.
            j = i0 + 1;
            Tuple elem5 = input.get(i0);
            Tuple elem6 = input.get(j);
            //计算空间距离，累计车辆数
            HaversineDistInMiles haveDistMile1 = new HaversineDistInMiles();
            double lat5 = Double.parseDouble(elem5.get(2).toString());
            double lon5 = Double.parseDouble(elem5.get(1).toString());
            double lat6 = Double.parseDouble(elem6.get(2).toString());
            double lon6 = Double.parseDouble(elem6.get(1).toString());
            // The anchor's identifier goes into arr, but charnum is not incremented for it.
            arr.add(elem5.get(0).toString());
            // Candidates are compared against this group's anchor in lat5 and lon5, not against
            // elem1.
            while (haveDistMile1.call(lat5, lon5, lat6, lon6) * 1609.344 < 150) {
                //计算车辆累计个数
                charnum = charnum + 1;
                arr.add(elem6.get(0).toString());
                j++;
                if (j <= end) {
                    //计算空间距离
                    elem6 = input.get(j);
                    lat6 = Double.parseDouble(elem6.get(2).toString());
                    lon6 = Double.parseDouble(elem6.get(1).toString());
                } else
                    break;
            }

            // 3rd point
            int i1 = j;
            // The third group repeats the same steps anchored at i1, reusing elem5, elem6 and
            // their coordinate variables.
            j = i1 + 1;
            elem5 = input.get(i1);
            elem6 = input.get(j);
            //计算空间距离，累计车辆数
            HaversineDistInMiles haveDistMile2 = new HaversineDistInMiles();
            lat5 = Double.parseDouble(elem5.get(2).toString());
            lon5 = Double.parseDouble(elem5.get(1).toString());
            lat6 = Double.parseDouble(elem6.get(2).toString());
            lon6 = Double.parseDouble(elem6.get(1).toString());
            arr.add(elem5.get(0).toString());
            while (haveDistMile2.call(lat5, lon5, lat6, lon6) * 1609.344 < 150) {
                //计算车辆累计个数
                charnum = charnum + 1;
                arr.add(elem6.get(0).toString());
                j++;
                if (j <= end) {
                    //计算空间距离
                    elem6 = input.get(j);
                    lat6 = Double.parseDouble(elem6.get(2).toString());
                    lon6 = Double.parseDouble(elem6.get(1).toString());
                } else
                    break;
            }

            // 4th point
            int i2 = j;
            // The fourth group is anchored at i2, and its loop leaves j at the first point past
            // the whole chain.
            j = i2 + 1;
            elem5 = input.get(i2);
            elem6 = input.get(j);
            //计算空间距离，累计车辆数
            HaversineDistInMiles haveDistMile3 = new HaversineDistInMiles();
            lat5 = Double.parseDouble(elem5.get(2).toString());
            lon5 = Double.parseDouble(elem5.get(1).toString());
            lat6 = Double.parseDouble(elem6.get(2).toString());
            lon6 = Double.parseDouble(elem6.get(1).toString());
            arr.add(elem5.get(0).toString());
            while (haveDistMile3.call(lat5, lon5, lat6, lon6) * 1609.344 < 150) {
                //计算车辆累计个数
                charnum = charnum + 1;
                arr.add(elem6.get(0).toString());
                j++;
                if (j <= end) {
                    //计算空间距离
                    elem6 = input.get(j);
                    lat6 = Double.parseDouble(elem6.get(2).toString());
                    lon6 = Double.parseDouble(elem6.get(1).toString());
                } else
                    break;
            }

            // Example: group one at 0 absorbs 1 (j = 2); group two at 2 absorbs nothing (j = 3);
            // group three at 3 absorbs 4 (j = 5); group four at 5 absorbs nothing (j = 6). This
            // gives charnum 3 and six identifiers in arr. elem2 is input.get(5) and elem3 is
            // input.get((0 + 6) / 2), that is input.get(3).
            elem2 = input.get(j - 1);
            Tuple elem3 = input.get((i + j) / 2);
            // With the for-loop increment added, the next chain starts at index j + 1.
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

            // Output order matches elem1 to elem4 in outputSchema: chain start, last point of
            // group four, middle point, counts.
            outputBag.add(tupleFactory.newTuple(ImmutableList.of(elem1, elem2, elem3, elem4)));
        }
    }

    /**
     * Only field 0 of the input is read and must be a bag; its tuples are copied into a list so
     * generatePairs can index them. An empty or single-tuple bag gives an empty output bag because
     * the loop needs i + 1 <= end.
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
            // for elem1 to elem3.
            Schema.FieldSchema elementField = fieldSchema.schema.getField(0);
            tupleSchema.add(new Schema.FieldSchema("elem1", elementField.schema));
            tupleSchema.add(new Schema.FieldSchema("elem2", elementField.schema));
            tupleSchema.add(new Schema.FieldSchema("elem3", elementField.schema));
            // charnum and carnum are declared DOUBLE because generatePairs stores both from double
            // variables, including the distinct count taken from distarr.size().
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

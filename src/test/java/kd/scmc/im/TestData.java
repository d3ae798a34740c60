/*
 * Test helpers that build objects from a registered entity type and set alternating name, value
 * pairs on a bill head or a new billentry row. They also save single objects and parse dates, and
 * the class cannot be instantiated.
 */
package kd.scmc.im;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and saves test data through the stand-in: values are name, value pairs. */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject bill(String entity, Object... values) {
        DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        set(object, values);
        return object;
    }

    public static DynamicObject save(String entity, Object... values) {
        return save(bill(entity, values));
    }

    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }

    public static DynamicObject row(DynamicObject bill, Object... values) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        set(entry, values);
        return entry;
    }

    /**
     * A ParseException is rethrown as IllegalArgumentException carrying the input text, so callers
     * need no throws clause; dates are midnight in the default time zone.
     */
    public static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }

    private static void set(DynamicObject object, Object... values) {
        // An odd number of values throws ArrayIndexOutOfBoundsException, and each name must be a
        // String.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String)values[i], values[i + 1]);
        }
    }
}

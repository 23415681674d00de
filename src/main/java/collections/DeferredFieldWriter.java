/*
 * Buffers values per reflected field and, only when apply runs, turns each buffer into a typed
 * array and assigns it on the target object. apply writes map-key buffers first, via put on the
 * target cast to Map, then each field buffer through FieldInfo.setFieldValue. Both buffers are
 * ArrayMaps, so writes follow the order in which keys were first added.
 */
package collections;

import com.google.api.client.util.FieldInfo;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Types;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class DeferredFieldWriter {

    /**
     * The first call fixes the element type for a field. Later calls must pass the identical Class
     * object, which Preconditions.checkArgument tests by ==.
     */
    public void addFieldValue(Field field, Class type, Object value) {
        // Repeated values for the same field are appended to one list, in call order.
        ValueList list = (ValueList) this.fieldEntries.get(field);
        if(list == null) {
            list = new ValueList(type);
            this.fieldEntries.put(field,list);
        }
        list.addValue(type,value);
    }

    public void apply() {
        Map delegate;
        Object value;

        delegate = this.mapEntries;

        //map entry values are written into the target map
        for (Map.Entry m : (Set<Map.Entry>)delegate.entrySet()) {
            value = ((ValueList)m.getValue()).build();
            Map<Object,Object> map = (Map<Object,Object>) target;
            map.put(m.getKey(),value);

        }
        //element field value assignments
        delegate = this.fieldEntries;
        for (Map.Entry m : (Set<Map.Entry>)delegate.entrySet()) {
            value = ((ValueList)m.getValue()).build();
            FieldInfo.setFieldValue((Field)m.getKey(),this.target,value);
        }
    }

    static class ValueList {

        ValueList(Class type) {
            this.values = new ArrayList();
            this.type = type;
        }

        void addValue(Class type,Object value) {
            Preconditions.checkArgument((type == this.type));
            values.add(value);
        }

        Object build() {
            // Types.toArray builds, from the collected values, an array whose component type is
            // the recorded class.
            return Types.toArray(this.values,this.type);
        }

        final ArrayList values;
        final Class type;
    }

    private final Map mapEntries;
    private final Map fieldEntries;
    private final Object target;

    public DeferredFieldWriter(Object writable) {
        this.mapEntries = ArrayMap.create();
        this.fieldEntries = ArrayMap.create();
        this.target = writable;
    }

}

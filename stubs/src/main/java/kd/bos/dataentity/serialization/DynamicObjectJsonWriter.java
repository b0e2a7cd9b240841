// Stand-in for the host platform: fastjson writes a DynamicObject as the plain map of its values.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;

import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.writer.ObjectWriter;

public class DynamicObjectJsonWriter implements ObjectWriter<Object> {
    @Override
    public void write(JSONWriter writer, Object object, Object fieldName, Type fieldType, long features) {
        writer.writeAny(SerializationUtils.plain(object));
    }
}

// Stand-in for the host platform: serialises a data object (bean, map or DynamicObject) to JSON.
package kd.bos.dataentity.serialization;

public final class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(obj);
    }
}

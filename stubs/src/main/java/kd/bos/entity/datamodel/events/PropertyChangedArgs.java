// Stand-in for the host platform: a model field changed.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PropertyChangedArgs extends EventObject {
    /** The changed property (only its name is needed). */
    public static class Property {
        private final String name;
        public Property(String name) { this.name = name; }
        public String getName() { return name; }
    }

    private final Property property;
    private final Object oldValue;
    private final Object newValue;
    private final int rowIndex;

    public PropertyChangedArgs(Object source, String propertyName, Object oldValue, Object newValue, int rowIndex) {
        super(source);
        this.property = new Property(propertyName);
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public Property getProperty() { return property; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }
    public int getRowIndex() { return rowIndex; }
}

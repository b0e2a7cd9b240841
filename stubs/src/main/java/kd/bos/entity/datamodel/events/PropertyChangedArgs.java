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

    public PropertyChangedArgs(Object source, String propertyName) {
        super(source);
        this.property = new Property(propertyName);
    }

    public Property getProperty() { return property; }
}

package com.zalvovan;

/**
 * Public facade of the SDK's chat connection. Its properties describe a session (key only, or key
 * and value) and serve as the target filter of world and channel messages.
 */
public class TCPSession {

    /**
     * propertyType 0 is a key only, 1 a key with a value; valueType 0 string, 1 int, 2 long,
     * 3 boolean says which value field holds it.
     */
    public static class Property {
        public String key;
        public int propertyType;
        public int valueType;
        public String stringValue;
        public int intValue;
        public long longValue;
        public boolean booleanValue;

        Property(String key, int propertyType, int valueType) {
            this.key = key;
            this.propertyType = propertyType;
            this.valueType = valueType;
        }
    }

    public static class KeyOnlyProperty extends Property {
        public KeyOnlyProperty(String key) {
            super(key, 0, 0);
        }
    }

    public static class StringProperty extends Property {
        public StringProperty(String key, String value) {
            super(key, 1, 0);
            stringValue = value;
        }
    }

    public static class IntProperty extends Property {
        public IntProperty(String key, int value) {
            super(key, 1, 1);
            intValue = value;
        }
    }

    public static class LongProperty extends Property {
        public LongProperty(String key, long value) {
            super(key, 1, 2);
            longValue = value;
        }
    }

    public static class BooleanProperty extends Property {
        public BooleanProperty(String key, boolean value) {
            super(key, 1, 3);
            booleanValue = value;
        }
    }
}

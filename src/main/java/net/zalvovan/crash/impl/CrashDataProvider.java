package net.zalvovan.crash.impl;

/**
 * A crash record that the log handler serialises: as the fields of the flatbuffers schema, in order, or
 * as JSON.
 */
abstract class CrashDataProvider {
    /**
     * The array's order must match the order of the schema's fields.
     */
    abstract Object[] toObjectArray();

    abstract String toJson();
}

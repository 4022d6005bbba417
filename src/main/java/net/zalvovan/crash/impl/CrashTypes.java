/*
 * Defines the crash categories a report can be filed under and the out-of-memory kinds, each with
 * a fixed identifier.
 */
package net.zalvovan.crash.impl;

class CrashTypes {

    enum CrashCategory {
        JAVA_UNCHECKED("JAVA_UNCHECKED"),
        JAVA_CHECKED("JAVA_CHECKED"),
        NDK("NDK"),
        UNITY_UNCHECKED("UNITY_UNCHECKED"),
        UNITY_CHECKED("UNITY_CHECKED"),
        ANR("ANR"),
        CUSTOM("CUSTOM"),
        PLATFORM("PLATFORM"),
        ;

        private String label;
        CrashCategory(String label) {
            this.label = label;
        }

        /**
         * Maps categories to ids 1 to 8 in declaration order; null or any unmatched value gives
         * -1.
         */
        static int toCategoryId(CrashCategory category) {
            if (category == JAVA_UNCHECKED) {
                return 1;
            } else if (category == JAVA_CHECKED) {
                return 2;
            } else if (category == NDK) {
                return 3;
            } else if (category == UNITY_UNCHECKED) {
                return 4;
            } else if (category == UNITY_CHECKED) {
                return 5;
            } else if (category == ANR) {
                return 6;
            } else if (category == CUSTOM) {
                return 7;
            } else if (category == PLATFORM) {
                return 8;
            }
            return -1;
        }
    }

    enum OutOfMemoryType {
        /**
         * Marks a crash that has no out-of-memory kind, kept apart from the positive codes.
         */
        DEFAULT_VALUE(-1),
        VM_OUT_OF_MEMORY(1),
        NATIVE_OUT_OF_MEMORY(2),
        ;

        int code; OutOfMemoryType(int code) {
            this.code = code;
        }
        int getCode() {
            return this.code;
        }
    }
}

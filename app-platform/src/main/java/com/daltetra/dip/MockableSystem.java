/*
 * Routes environment lookups through one static method that returns System.getenv's value
 * unchanged.
 */
package com.daltetra.dip;

public class MockableSystem {
    public static java.lang.String getenv(java.lang.String name) {
        return System.getenv(name);
    }
}

/*
 * Fixed set of cloud values, including UNKNOWN and NONE.
 */
package com.daltetra.dip.server.services;

public enum CloudStacksCloud {
    AWS, AZURE, GCP, UNKNOWN, NONE;
}

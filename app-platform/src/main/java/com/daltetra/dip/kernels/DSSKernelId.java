/*
 * Holds the string ids that name the kernel kinds, one constant per kind.
 */
package com.daltetra.dip.kernels;

public class DSSKernelId {
    public static final String PYTHON_SINGLE_COMMAND_KERNEL = "python-single-command-kernel";
    public static final String R_SINGLE_COMMAND_KERNEL = "r-single-command-kernel";
    public static final String LAMBDA_GLOBAL_CACHE_PYTHON_KERNEL = "lambda-global-cache-python-kernel";
    public static final String LAMBDA_SIMPLE_PYTHON_KERNEL = "lambda-simple-python-kernel";

}

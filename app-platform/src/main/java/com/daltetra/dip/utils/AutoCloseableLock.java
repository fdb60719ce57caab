package com.daltetra.dip.utils;

// Useful to override close (!) without any exception
public interface AutoCloseableLock extends AutoCloseable {
	/**
	 * Redeclared without "throws Exception" so try-with-resources needs no catch.
	 */
	@Override
	public void close();
}

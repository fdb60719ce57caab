/*
 * Generic read, delete and listing contract for globally stored objects addressed by a string id;
 * each getter and the list come in a plain and an "Unsafe" variant, and the count is only
 * approximate.
 */
package com.daltetra.dip.dao;

import java.io.IOException;
import java.util.List;

public interface IGlobalDAO<T> {
    T getOrNull(String id) throws IOException;

	T getOrNullUnsafe(String id) throws IOException;
	
	T getMandatory(String id) throws IOException;
	
    T getMandatoryUnsafe(String id) throws IOException;
    
    void delete(String id) throws IOException;
    
    boolean exists(String id) throws IOException;
    
    List<T> list() throws IOException;

    List<T> listUnsafe() throws IOException;
    
    int approximateCount() throws IOException;
}

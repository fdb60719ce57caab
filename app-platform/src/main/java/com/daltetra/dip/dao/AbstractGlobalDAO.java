/*
 * Base for global DAOs. Each public read maps to a protected hook: normal calls pass isAdmin false
 * and the Unsafe variants pass true. Subclasses supply lookup, listing, the backing file for an id
 * and a type name used in errors.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractGlobalDAO<T> implements IGlobalDAO<T> {
    protected abstract T getOrNull(String id, boolean isAdmin) throws IOException;
    protected abstract List<T> list(boolean isAdmin) throws IOException;
    protected abstract RelFile getDAOFile(String id);
    protected abstract String getType();

    @Override
    public List<T> list() throws IOException {
        return list(false);
    }
    @Override
    public List<T> listUnsafe() throws IOException {
        return list(true);
    }
    @Override
    public T getOrNull(String id) throws IOException {
        return getOrNull(id, false);
    }
    @Override
    public T getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id, true);
    }

    @Override
    public T getMandatory(String id) throws IOException {
        return getMandatory(id, false);
    }
    @Override
    public T getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id, true);
    }

    /**
     * Turns a null from getOrNull into a NotFoundException naming the type and the id.
     */
    protected T getMandatory(String id, boolean isAdmin) throws IOException {
        T obj = getOrNull(id, isAdmin);
        if (obj == null) {
            throw new NotFoundException(getType() + " does not exist: " + id);
        }
        return obj;
    }

    @Override
    public int approximateCount() throws IOException {
        // Loads the full list, using the admin path, just to count it.
        return listUnsafe().size();
    }

    @Override
    public boolean exists(String id) throws IOException {
        // Checks only whether the id's file exists in the current read transaction, without
        // loading the object. A read transaction must be available from TransactionContext.
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile daoFile = getDAOFile(id);
        return t.isFile(daoFile);
    }

    /**
     * All subclasses share the "dku.dao" logger category.
     */
    protected Logger logger = Logger.getLogger("dku.dao");
}

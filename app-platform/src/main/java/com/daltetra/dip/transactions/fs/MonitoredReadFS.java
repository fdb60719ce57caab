/*
 * Wraps a ReadOnlyFS in a dynamic proxy that logs each call at info level as the method name and a
 * compact argument list, then forwards the call to the base instance. Equals, hashCode and
 * toString also reach the handler, so they are logged and forwarded too.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MonitoredReadFS {

    public static ReadOnlyFS build(final ReadOnlyFS base, final DKULogger logger) {
        return (ReadOnlyFS) Proxy.newProxyInstance(
                ReadOnlyFS.class.getClassLoader(),
                new Class[] { ReadOnlyFS.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args)
                            throws Throwable {
                        List<String> stringifiedArgs = new ArrayList<>();
                        // args is null for methods without parameters
                        if (args != null) {
                            for (Object arg : args) {
                                String stringifiedArg;
                                // Only null, RelFile and String arguments are printed in full;
                                // anything else shows as its simple class name, so a byte array
                                // appears as [byte[]].
                                if (arg == null || arg instanceof RelFile || arg instanceof String) {
                                    stringifiedArg = String.valueOf(arg);
                                } else {
                                    stringifiedArg = "[" + arg.getClass().getSimpleName() + "]";
                                }
                                stringifiedArgs.add(stringifiedArg);
                            }
                        }
                        // The call is logged before it runs, so failing calls appear too; neither
                        // the result nor the duration is logged.
                        logger.info(method.getName()
                                + "("
                                + StringUtils.join(stringifiedArgs, ", ")
                                + ")");
                        try {
                            return method.invoke(base, args);
                        } catch (InvocationTargetException e) {
                            // Rethrow the underlying exception so that callers see its original type
                            throw e.getCause();
                        }
                    }
                });
    }
}

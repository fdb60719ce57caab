/*
 * Builds one proxy object for an interface out of several partial implementations registered
 * through add, each wrapped by a Hook. as first checks that every interface method has at least
 * one registered object that is an instance of the method's declaring type, and throws a
 * LinkageError if not. It then returns a java.lang.reflect.Proxy whose handler sends each call to
 * the first such object in registration order, passing the call through that object's hook. The
 * proxy works on a snapshot of the list, so add calls made after as do not change proxies already
 * built.
 */
package com.daltetra.dip.transactions.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;

/**
 *  Allows to combine different objects implementing each a subset of the methods
 *  of an interface into a single object implementing the complete interface
 */
public class InterfaceCombiner {
	

	private static class Implementation {
		private Object implementation;
		private Hook hook;
	}
	
	private List<Implementation> implementations = new ArrayList<>();
	
	public <T> InterfaceCombiner add(T obj) {
		return add(obj, null);
	}
	
	
	// Hook allows to intercept method calls (the actual call to method.invoke(implementationObject, args) happens in hook.hook())
	// empty default implementation -> no hook required
	public static class Hook {
		public void hook(HookedCall invokeMe) throws Throwable {
			invokeMe.doCall();
		}
		public interface HookedCall {
			Method getMethod();
			void doCall() throws Throwable;
		}
	}
	
	
	public <T> InterfaceCombiner add(T obj, Hook hook) {
		Implementation impl = new Implementation();
		impl.implementation = obj;
		impl.hook = hook == null ? new Hook() : hook;
		implementations.add(impl);
		return this;
	}
	
	/**
	 * Returns the error for callers to throw; for a method foo(String, int) the message reads 'No
	 * implementation provided for method foo(String, int) of interface' followed by the declaring
	 * interface's full name.
	 */
	private static LinkageError throwMissingImplementationException(Method method) throws LinkageError {
		List<String> types = new ArrayList<>();
		for (Class<?> c : method.getParameterTypes()) {
			types.add(c.getSimpleName());
		}
		return new LinkageError("No implementation provided for method " + method.getName() + "(" + StringUtils.join(types, ", ") + ") " +
									"of interface " + method.getDeclaringClass().getName());
	}
	
	public <I> I as(Class<I> iface) {
        if (iface.isInterface() == false) {
            throw new LinkageError(iface.getName() + " is not an interface");
        }
        
        final ArrayList<Implementation> copy = new ArrayList<Implementation>(implementations);
        
        for (Method m : iface.getMethods()) {
        	boolean found = false;
        	for (Implementation o : copy) {
	            // Matching is by declaring type, not by signature: an object covers m only if it
	            // is an instance of the interface that declares m, which may be a superinterface
	            // of iface.
	            if (m.getDeclaringClass().isInstance(o.implementation)) {
	            	found = true;
	            }
        	}
        	if (!found) {
        		throw throwMissingImplementationException(m);
        	}
        }
        return (I)Proxy.newProxyInstance(
            iface.getClassLoader(),
            new Class<?>[] { iface }, 
            new InvocationHandler() {
                public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                    for (final Implementation o : copy) {
                        if (method.getDeclaringClass().isInstance(o.implementation)) {
                        	// The anonymous HookedCall passes its result out through this holder;
                        	// if a hook never calls doCall the proxy returns null, and if it calls
                        	// it twice the method runs twice and the later result is kept.
                        	final MutableObject returnValue = new MutableObject(); // invocation result
                        	o.hook.hook(new Hook.HookedCall() {
								public Method getMethod() {
									return method;
								}
								public void doCall() throws Throwable {
									try {
										returnValue.setValue(method.invoke(o.implementation, args));
									} catch (InvocationTargetException e) {
										// unpack invocation target exception to find "root cause" in the stack trace
										throw e.getCause();
									}
								}
                        	});
							return returnValue.getValue();
                        }
                    }
                    throw throwMissingImplementationException(method);
                }
            }
        );
    }
	
}

/*
 * Gives code outside Spring static access to the application context through a singleton recorded
 * by the constructor. Spring injects the context afterwards via setApplicationContext, and
 * instance methods need that call to have happened. Helpers fetch, create, autowire and register
 * beans, keying registered singletons by the class's canonical name. kill clears the static
 * reference, and onDSSStarted publishes the startup event through the context.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class SpringUtils implements ApplicationContextAware {
    private static SpringUtils instance = null;

    public static SpringUtils getInstance() {
        return instance;
    }

    public static void kill() {
    	instance = null;
    }

    private ApplicationContext appContext;

    public SpringUtils() {
        // The assert runs only with assertions enabled; otherwise a second construction replaces
        // the recorded instance.
        assert(instance == null);
        instance = this;
    }

    public void setApplicationContext(ApplicationContext arg0)
            throws BeansException {
        appContext = arg0;
    }

    public void autowire(Object bean) {
        appContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    public <T> T createBean(Class<T> beanClass) {
        // Each call builds a new bean with autowiring and initialization applied.
        return (T)appContext.getAutowireCapableBeanFactory().createBean(beanClass);
    }

    public AutowireCapableBeanFactory getACBF() {
    	return appContext.getAutowireCapableBeanFactory();
    }

    public static <T> T getBean(Class<T> clazz) {
        // Static, so it depends on getInstance() having been set by construction.
        return clazz.cast(getInstance().getACBF().getBean(clazz));
    }

    public boolean hasBean(Class<?> clazz) {
        try {
            // This fetches the bean, so a lazy bean may be instantiated;
            // NoSuchBeanDefinitionException and its subclasses give false, while any other failure
            // propagates.
            getBean(clazz);
            return true;
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
    }

    public boolean hasBeanNames(Class<?> clazz) {
        try {
            DefaultListableBeanFactory reg = (DefaultListableBeanFactory)appContext.getAutowireCapableBeanFactory();
            // Checks names by type without instantiating anything; any exception, including a
            // failed cast of the factory, gives false.
            return reg.getBeanNamesForType(clazz).length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public ConfigurableBeanFactory getConfigurableBeanFactory() {
    	return (ConfigurableBeanFactory)appContext.getAutowireCapableBeanFactory();
    }

    public void registerSingletonBean(String ifaceName, Object singleton) {
        ConfigurableBeanFactory reg = getConfigurableBeanFactory();
        reg.registerSingleton(ifaceName, singleton);
    }

    public void unregisterSingletonBean(String ifaceName) {
        DefaultListableBeanFactory reg = (DefaultListableBeanFactory)appContext.getAutowireCapableBeanFactory();
        reg.destroySingleton(ifaceName);
    }

    public void registerAndAutowire(Class<?> iface) {
        try {
            // Requires an accessible no-arg constructor; any failure here or while autowiring or
            // registering is rethrown as a RuntimeException.
            Object singleton = iface.newInstance();
            autowire(singleton);
            // Spring refuses a second singleton under the same name, so registering the same class
            // twice throws.
            registerSingletonBean(iface.getCanonicalName(), singleton);
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate", e);
        }
    }

    public void registerAndAutowire(Class<?> iface, Object singleton) {
        autowire(singleton);
        registerSingletonBean(iface.getCanonicalName(), singleton);
    }

    public void registerSingletonBean(Class<?> iface, Object singleton) {
        registerSingletonBean(iface.getCanonicalName(), singleton);
    }

    /**
     * Synchronizing on this object makes the check and the registration one step with respect to
     * other callers of this method.
     */
    synchronized public void registerSingletonBeanIfNotPresent(Class<?> iface, Object singleton) {
        if (!hasBeanNames(iface)) {
            registerSingletonBean(iface.getCanonicalName(), singleton);
        }
    }

    public void unregisterSingletonBean(Class<?> iface) {
        unregisterSingletonBean(iface.getCanonicalName());
    }

    public static void onDSSStarted() {
        logger.info("Publishing event " + DSSStartedEvent.class.getSimpleName());
        // Reads the static instance directly, so the event carries the same object returned by
        // getInstance().
        instance.appContext.publishEvent(new DSSStartedEvent(getInstance()));
    }

    static DKULogger logger = DKULogger.getLogger("dku.springutils");
}

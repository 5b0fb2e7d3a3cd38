package com.sollavik.focus.director.release;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.lang.reflect.Method;

/**
 * Reflective access to the serial port library (RXTXcomm, package gnu.io) that Print Valet uses to
 * list serial and USB ports. The library is not linked in: {@link #load()} looks for it at run
 * time, and without it the support stays not available ({@link #isLoaded()} is false).
 */
public class SerialPortSupport {

    /** The class of the library whose presence shows the library is there. */
    private static final String PORT_IDENTIFIER_CLASS = "gnu.io.CommPortIdentifier"; //$NON-NLS-1$

    private static SerialPortSupport instance = null;

    private static boolean loaded = false;

    private SerialPortSupport() {
    }

    public static synchronized SerialPortSupport getInstance() {
        if (instance == null) {
            instance = new SerialPortSupport();
        }
        return instance;
    }

    /**
     * Returns true once the serial port library has been found by {@link #load()}.
     */
    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Looks for the serial port library; when it cannot be loaded, the support stays not
     * available.
     */
    public static synchronized void load() {
        try {
            Class.forName(PORT_IDENTIFIER_CLASS);
            loaded = true;
        } catch (Throwable t) {
            Logger.log(Level.FINER, "Serial port support is not available: " + t.getClass().getName() + " - " + t.getMessage()); //$NON-NLS-1$
            loaded = false;
        }
    }

    /**
     * Returns the value of a public static field of a class of the library.
     */
    public Object getStaticField(String className, String fieldName) throws Exception {
        return Class.forName(className).getField(fieldName).get(null);
    }

    /**
     * Calls a public static method of a class of the library with the given arguments (null for
     * none) and returns its result.
     */
    public Object invokeStatic(String className, String methodName, Object[] args) {
        try {
            return findMethod(Class.forName(className), methodName, args).invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException("Serial port support is not available", e); //$NON-NLS-1$
        }
    }

    /**
     * Calls a public method of an object of the library with the given arguments (null for none)
     * and returns its result.
     */
    public Object invoke(Object target, String methodName, Object[] args) {
        try {
            return findMethod(target.getClass(), methodName, args).invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException("Serial port support is not available", e); //$NON-NLS-1$
        }
    }

    private static Method findMethod(Class<?> cls, String methodName, Object[] args) throws NoSuchMethodException {
        int count = (args == null) ? 0 : args.length;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && (m.getParameterTypes().length == count)) {
                return m;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName); //$NON-NLS-1$
    }
}

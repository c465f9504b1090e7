/*
 * Wraps Java reflection so callers can find public methods by name and invoke them without
 * handling checked exceptions; each invoke helper logs any failure and returns null instead.
 * Lookup by name alone takes the first match from getMethods(), whose order is unspecified, so
 * overloaded names are ambiguous. invokeStaticMethod also narrows by argument count only, while
 * the varargs getMethod overload resolves by exact parameter types.
 */
package com.samsung.dct.sta.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /**
     * The method is resolved by name alone through getMethod, so with overloads the chosen one may
     * not fit args. A null result means a void or null return or a logged failure.
     */
    public static Object invokeMethod(Object reciever, String methodName, Object[] args) {
        Method method;
        Object retVal = null;
        try {
            method = getMethod(reciever, methodName);
            if (method != null) {
                retVal = method.invoke(reciever, args);
            }
        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the invoked method rather than the reflection
            // wrapper, so the real cause is visible.
            Log.e(TAG, "InvocationTargetException: " + e.getTargetException());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return retVal;
    }

    public static Object invokeStaticMethod(Class<?> classType, String methodName, Object[] args) {
        Method method;
        Object retVal = null;
        try {
            method = null;
            // A null args array counts as zero arguments, which matches Method.invoke accepting
            // null for a no-argument call.
            int argCount = (args == null) ? 0 : args.length;
            for (Method m : classType.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == argCount) {
                    method = m;
                    break;
                }
            }
            if (method != null) {
                // Passing a null receiver works only for static methods; if the match is an
                // instance method, invoke throws NullPointerException, which the generic catch
                // logs.
                retVal = method.invoke(null, args);
            }
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException: " + e.getTargetException());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return retVal;
    }

    public static Object invokeMethod(Object reciever, Method method, Object[] args) {
        Object retVal = null;
        // A null method or receiver returns null without logging anything.
        if (method != null && reciever != null) {
            try {
                retVal = method.invoke(reciever, args);
            } catch (final InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException: " + e.getTargetException());
            } catch (final ClassCastException e) {
                Log.e(TAG, "ClassCastException - " + e);
            } catch (final IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException - " + method.getParameterTypes().toString()
                        + e);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }
        return retVal;
    }

    public static Method getMethod(Object reciever, String methodName) {
        // A null reciever throws NullPointerException here, because nothing catches it; only
        // public methods, including inherited ones, are searched.
        Class<?> classType = reciever.getClass();
        Method method = null;
        Method[] methods = classType.getMethods();
        if (methods != null) {
            for (int idx = 0; idx < methods.length; idx++) {
                if (methods[idx].getName().equals(methodName)) {
                    method = methods[idx];
                    break;
                }
            }
        } else {
            return null;
        }
        return method;
    }

    public static Method getMethod(Object reciever, String methodName, Class<?>... argTypes) {
        Class<?> classType = reciever.getClass();
        Method method = null;
        try {
            // The parameter types must match exactly, so a primitive parameter needs int.class
            // rather than Integer.class.
            method = classType.getMethod(methodName, argTypes);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No Such Method: " + methodName);
            e.printStackTrace();
        }
        return method;
    }
}

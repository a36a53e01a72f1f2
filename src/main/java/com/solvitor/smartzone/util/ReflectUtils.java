/*
 * Wraps Java reflection so callers can reach members by name: each method looks up a member
 * declared directly on the given class, makes it accessible, and uses it on target, or on null for
 * static members. Null arguments or any exception give null or do nothing, with only the stack
 * trace printed, so a failed lookup and a real null result look the same to the caller.
 */
package com.solvitor.smartzone.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectUtils {

    public static Object newInstanceByName(String clazzName) {
        Object obj = null;
        if (null != clazzName) {
            try {
                Class<?> clazz = Class.forName(clazzName);
                // Class.newInstance needs an accessible no-argument constructor; without one, null
                // is returned.
                obj = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * find a declared method of clazz, only when target is not null
     * 
     * @param clazz
     *            class of target
     * @param target
     *            object the method belongs to
     */
    public static Method findMethod(Class<?> clazz, Object target, String methodName, Class<?>[] paramsType, Object... args) {
        Method method = null;
        if (null != clazz && null != target && null != methodName) {
            try {
                // getDeclaredMethod sees only methods declared on clazz itself, not inherited
                // ones, and paramsType must match exactly. The method is not made accessible here,
                // so a private one needs setAccessible before it is invoked.
                method = clazz.getDeclaredMethod(methodName, paramsType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * invoke method on object target
     * 
     * @param clazz
     *            class of target
     * @param target
     *            on who to invoke
     */
    public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] paramsType, Object... args) {
        Object obj = null;
        if (null != clazz && null != target && null != methodName) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, paramsType);
                method.setAccessible(true);
                // Primitive results come back boxed, and void methods return null.
                obj = method.invoke(target, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] paramsType, Object... args) {
        Object obj = null;
        if (null != clazz && null != methodName) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, paramsType);
                method.setAccessible(true);
                // A null receiver works only for static methods; an instance method throws here
                // and yields null.
                obj = method.invoke(null, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static Object getFieldValue(Class<?> clazz, Object target, String fieldName) {
        Object obj = null;
        if (null != clazz && null != target && null != fieldName) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // Primitive field values come back boxed.
                obj = field.get(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static void setFieldValue(Class<?> clazz, Object target, String fieldName, Object value) {
        if (null != clazz && null != target && null != fieldName) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // value must be of the field's type or unbox to it; a mismatch throws and the
                // field keeps its old value.
                field.set(target, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Object getStaticFieldValue(Class<?> clazz, String fieldName) {
        Object obj = null;
        if (null != clazz && null != fieldName) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                obj = field.get(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static void setStaticFieldValue(Class<?> clazz, String fieldName, Object value) {
        if (null != clazz && null != fieldName) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // On a final field this set throws; setFinalStaticFieldValue handles that case.
                field.set(null, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setFinalStaticFieldValue(Class<?> clazz, String fieldName, Object value) {
        if (null != clazz && null != fieldName) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // Android's Field keeps its modifiers in accessFlags; it has no "modifiers"
                Field modifiersField = Field.class.getDeclaredField("accessFlags");
                modifiersField.setAccessible(true);
                // Clearing the FINAL bit lets the following set succeed on a static final field. A
                // field initialized with a compile-time constant is inlined where it is read, so
                // those reads keep the old value.
                modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                field.set(null, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

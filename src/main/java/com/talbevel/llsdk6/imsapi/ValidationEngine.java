package com.talbevel.llsdk6.imsapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.TaskValidator;

/**
 * Checks the validation settings that administrators configure (validator classes, business logic
 * task handler classes, JavaScript) and knows the directories whose attribute validation it serves.
 */
public final class ValidationEngine {

    private static final Map<String, ImsDirectory> directories = new ConcurrentHashMap<String, ImsDirectory>();

    private ValidationEngine() {
    }

    /** Makes the directory's attribute validation known to the engine (again, if it was before). */
    public static void initializeValidationEngine(ImsDirectory dir) {
        directories.put(dir.getUniqueName(), dir);
    }

    /** Throws ClassNotFoundException for a missing class, Exception for one that isn't a TaskValidator. */
    public static void validateTaskValidatorClassAvailable(String className) throws Exception {
        Class clazz = loadClass(className);
        if (!TaskValidator.class.isAssignableFrom(clazz)) {
            throw new Exception("Class " + className + " does not implement " + TaskValidator.class.getName());
        }
    }

    /** Throws when the class can't be loaded or isn't a business logic task handler. */
    public static void validateBLTHClassAvailable(String className) throws Exception {
        Class clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("Class " + className + " not found");
        }
        if (!BLTHAdapter.class.isAssignableFrom(clazz)) {
            throw new Exception("Class " + className + " does not extend " + BLTHAdapter.class.getName());
        }
    }

    /** Compiles the script without running it; a syntax error is thrown with its message. */
    public static void validateSyntaxJavaScript(String source) throws Exception {
        Context cx = Context.enter();
        try {
            cx.compileString(source, "validation", 1, null);
        } finally {
            Context.exit();
        }
    }

    private static Class loadClass(String className) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, false, cl != null ? cl : ValidationEngine.class.getClassLoader());
    }
}

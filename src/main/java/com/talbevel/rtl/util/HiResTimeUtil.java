package com.talbevel.rtl.util;

public class HiResTimeUtil {
  /**
   * System property to name a library to override the default:
   * <code>dc.timer.library.name</code>
   */
  static public final String SYSPROP_NATIVE_TIMELIB = "dc.timer.library.name";

  /**
   * Default library name
   */
  static public final String DEFAULT_LIBRARY_NAME = "timer";

  /**
   * The loaded state of the library
   */
  static private boolean s_fInitialized = false;

  /**
   * The availability of the library
   */
  static private boolean s_fNativeEnabled = false;

  private HiResTimeUtil() {}

  /**
   * Initialize the native library. The name of the library is taken
   * from the system property <code>dc.timer.library.name</code>, or
   * defaults to <code>timer</code>.
   */
  static public void init() {
    // Loading is attempted only once. A failed load is not retried, because the flag is set on
    // both paths.
    if (!s_fInitialized) {
      String libname = System.getProperty(SYSPROP_NATIVE_TIMELIB);
      // With the property unset, "timer" is used. System.loadLibrary maps it to the platform file
      // name, such as libtimer.so or timer.dll.
      if (libname == null)
        libname = DEFAULT_LIBRARY_NAME;
      try {
        System.loadLibrary(libname);
        s_fNativeEnabled = true;
      } catch (UnsatisfiedLinkError e) {
        s_fNativeEnabled = false;
      }
      s_fInitialized = true;
    }
  }

  /**
   * Retrieve the value of a performance counter. When the native
   * library is loaded this is a call through to the native counter,
   * otherwise this method falls back on using
   * <code>System.currentTimeMillis()</code>.
   *
   * @return The value of the counter
   */
  static public long getCounterValue() {
    // Until init() loads the library, values are milliseconds. Values taken before and after
    // loading use different clocks and must not be subtracted from each other.
    return s_fNativeEnabled   ?
           queryCounterValue()        :
           System.currentTimeMillis();
  }

  /**
   * Retrieve the value of a performance counter.
   *
   * @return The value of the counter
   */
  protected static native long queryCounterValue();

  /**
   * Retrieve the frequency (in hz) of the performance counter.
   * When the native library is loaded this is a call through to the
   * native frequency, otherwise this falls back on using 1000.
   *
   * @return The value of the frequency
   */
  static public long getCounterFrequency() {
    // The fallback of 1000 matches the millisecond counter, so ticks divided by frequency always
    // gives seconds.
    return s_fNativeEnabled   ?
           queryCounterFrequency()    :
           1000;
  }

  /**
   * Retrieve the frequency (in hz) of the performance counter.
   *
   * @return The value of the frequency
   */
  protected static native long queryCounterFrequency();

}

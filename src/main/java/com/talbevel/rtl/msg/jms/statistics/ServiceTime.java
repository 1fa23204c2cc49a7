package com.talbevel.rtl.msg.jms.statistics;

import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.HiResTimeUtil;

public class ServiceTime {

  // last know system tick count.
  private long m_last_time_mark;
  // total time averaged over BETA_10 number of samples.
  private Value m_service_time;
  // total wait time averaged over BETA_10 number of samples.
  private Value m_idle_time;
  // thread's state, true if not executing, false otherwise
  private boolean idle;
  // accumulator ticks per second.
  static private double s_ticks;

  static {
    // Read once when the class loads. Counter values and this frequency must come from the same
    // mode, so HiResTimeUtil.init() has to run before this class is first used; otherwise the rate
    // stays at the 1000 Hz fallback.
    s_ticks = (double) HiResTimeUtil.getCounterFrequency();
  }

  public ServiceTime() {
    m_service_time = new Value();
    m_idle_time = new Value();
    idle = true;
    // The first idle sample runs from construction to the first start().
    m_last_time_mark = HiResTimeUtil.getCounterValue();
  }

  public ServiceTime(double beta) {
    m_service_time = new Value(beta);
    m_idle_time = new Value(beta);
    idle = true;
    m_last_time_mark = HiResTimeUtil.getCounterValue();
  }

  /**
   * Should be called before a job is run.
   */
  public void start() {
    // start() and end() must alternate. A second start() only logs a warning and records no
    // sample.
    if (idle) {
      idle = false;
      long now = HiResTimeUtil.getCounterValue();
      // The gap since the previous end(), or since construction, counts as one idle sample.
      m_idle_time.add(now - m_last_time_mark);
      m_last_time_mark = now;
    } else {
      Debug.warn(new IllegalStateException("ServiceTime.start(), bad state, " +
              "caller has program logic error, fix it! [" + Thread.currentThread().getName() + "]"));
    }
  }

  /**
   * Should be called when a job ends.
   */
  public void end() {
    if (!idle) {
      idle = true;
      long now = HiResTimeUtil.getCounterValue();
      // The span since the matching start() counts as one busy sample.
      m_service_time.add(now - m_last_time_mark);
      m_last_time_mark = now;
    }
    else
      Debug.warn(new IllegalStateException("ServiceTime.end(), bad state, " +
          "caller has program logic error, fix it! [" + Thread.currentThread().getName() + "]"));
  }

  public double getServiceTime() {
    return m_service_time.getValue();
  }



  public double getIdleTime() {
    return m_idle_time.getValue();
  }

  public double getServiceTime_us() {
    // Averages are kept in raw ticks. At 1000 Hz, an average of 2500 ticks gives 2500 * 1e6 / 1000
    // = 2,500,000 us.
    return (m_service_time.getValue() * 1000000.0) / s_ticks;
  }

  public double getIdleTime_us() {
    return (m_idle_time.getValue() * 1000000.0) / s_ticks;
  }

  public double getServiceTime_ms() {
    return (m_service_time.getValue() * 1000.0) / s_ticks;
  }

  public double getIdleTime_ms() {
    return (m_idle_time.getValue() * 1000.0) / s_ticks;
  }

  public double getServiceTime_sec() {
    return m_service_time.getValue() / s_ticks;
  }

  public double getIdleTime_sec() {
    return m_idle_time.getValue() / s_ticks;
  }

  /**
   * Returns the fraction of busy time in the total of busy and idle time,
   * or 0 if neither busy nor idle time has been recorded.
   */
  public double getDutyCycle() {
    double idle_time = m_idle_time.getValue();
    // Returns 0 only when both averages are exactly 0, for example before the first start().
    if (idle_time ==0 && m_service_time.getValue() == 0)
      return 0;
    else {
      double busy_time = m_service_time.getValue();
      // For example, busy 30 and idle 10 give 30 / 40 = 0.75.
      return busy_time / (busy_time + idle_time);
    }
  }

  public long getHits() {
    // Counts only completed jobs, because a busy sample is added only in end().
    return m_service_time.getHits();
  }

  static public long getCurrentTimeTicks() {
    return HiResTimeUtil.getCounterValue();
  }

  public static long getTicksPerSecond() {
    return HiResTimeUtil.getCounterFrequency();
  }
}

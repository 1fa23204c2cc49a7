/*
 * Keeps a weighted running average: each add multiplies the earlier weight and total by beta, so
 * older samples fade and recent ones count most; the value is 0 until the first add, and hits
 * counts every add.
 */
package com.talbevel.rtl.msg.jms.statistics;

public class Value {

  static public final double BETA_10 = 0.933;

  static public final double BETA_20 = 0.966;

  static public final double BETA_50 = 0.986;

  static public final double BETA_100 = 0.993;

  private double m_beta;

  private double m_count;

  private double m_total;

  private double m_value;

  private long m_hits;

  public Value() {
    m_beta = BETA_10;
    m_count = 0;
    m_total = 0;
    m_value = 0;
    m_hits = 0;
  }

  public Value(double beta) {
    m_beta = beta;
    m_count = 0;
    m_total = 0;
    m_value = 0;
    m_hits = 0;
  }

  /**
   * With beta 0.933, adding 10 then 20 gives count 1.933, total 29.33 and value about 15.17.
   */
  public double add(double v) {
    m_count = m_beta * m_count + 1;
    m_total = m_beta * m_total + v;
    m_value = m_total / m_count;
    ++m_hits;
    return m_value;
  }

  public double add(long v) {
    return add((double) v);
  }

  public double getValue() {
    return m_value;
  }

  public long getHits() {
    return m_hits;
  }

}

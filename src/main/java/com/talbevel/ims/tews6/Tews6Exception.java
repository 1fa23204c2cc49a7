package com.talbevel.ims.tews6;

/**
 * Special exception for storing the code of the error/fault that happened
 */
public class Tews6Exception extends Exception {

	/** Code of the exception occured */
    private int m_code;

     /**
      * Constructors without a code argument always use 700. The others store the given code
      * unchanged.
      */
     public Tews6Exception() {
          super();
          m_code = 700;
     }

     public Tews6Exception(String s) {
          super(s);
          m_code = 700;
     }

     public Tews6Exception(String s, Throwable throwable) {
          super(s, throwable);
          m_code = 700;
     }

     public Tews6Exception(Throwable throwable) {
          super(throwable);
          m_code = 700;
     }


     public Tews6Exception(String s, int code) {
          super(s);
          m_code = code;
     }

     public Tews6Exception(String s, Throwable throwable, int code) {
          super(s, throwable);
          m_code = code;
     }

     public Tews6Exception(Throwable throwable, int code) {
          super(throwable);
          m_code = code;
     }

     /** Return the exception code for this exception */
     public int getCode() {
          return m_code;
     }

}

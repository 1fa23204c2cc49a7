/*
 * Sends messages and throwables to log4j Category loggers through static methods. Methods without
 * a thisCategory parameter use the "ims.default" category, fetched once in the static initializer.
 * The others resolve their name through getCategory, which prefixes "ims.".
 */
package com.talbevel.ims;

import org.apache.log4j.Category;

/**
 *  Static logging helpers
 */
public class TheContainer {
   /**
    * Shared by every method that takes no category, and returned by getCategory for the exact name
    * "ims.default".
    */
   protected static Category defaultCategory;
   
   static{   
      defaultCategory = Category.getInstance("ims.default");
   } 
   
   /**
    * Private, so the class is used only through its static methods.
    */
   private TheContainer() throws Exception {
   }

   /**
    *  Log an error message
   */

   public static void logErrorMessage(String thisErrorMessage) {
      
         defaultCategory.error(thisErrorMessage);

   }

   /**
    *  Log an error thrown from some operation
   */
   public static void logErrorThrowable(Throwable thisException) {
      
         // Throwable variants without a message log the exception's class name as the message,
         // with the throwable attached.
         defaultCategory.error(thisException.getClass().getName(), thisException);

   }

   /**
    *  Log an error thrown from some operation
    *  with some additional message
   */
   public static void logErrorThrowable(String thisErrorMessage, Throwable thisException) {
      
         defaultCategory.error(thisErrorMessage, thisException);

   }

   public static void logInfoMessage(String infoMessage) {
      
         defaultCategory.info(infoMessage);

   }

   public static void logWarningMessage(String warningMessage) {
      
         defaultCategory.warn(warningMessage);

   }

   /**
    * Unlike the error variants, this one takes the throwable first and the message second.
    */
   public static void logWarningThrowable(Throwable thisException, String warningMessage) {
      
         defaultCategory.warn(warningMessage, thisException);

   }
   public static void logDebugMessage(String debugMessage) {
      defaultCategory.debug(debugMessage);      
   }

   public static void logDebugThrowable(Throwable thisException) {
      
         defaultCategory.debug(thisException.getClass().getName(), thisException);

   }
   
   /**
    * returns the log4j Category "ims." + useCategory,
    * or the default Category for "ims.default"
   */
   protected static Category getCategory(String useCategory) {
      
       // Only the full name "ims.default" returns the cached default; any other name gets "ims."
       // prepended. So "default" becomes "ims.default" through getInstance, and "ims.default"
       // never becomes "ims.ims.default". A null name throws NullPointerException here.
       if (useCategory.equals("ims.default") )
          return defaultCategory;
       else        
          return Category.getInstance("ims." + useCategory);

   }

   /**
    *  Log an error message
   */
   public static void logErrorMessage(String thisErrorMessage, String thisCategory) {

         // Each category-taking method resolves its name again on every call.
         getCategory(thisCategory).error(thisErrorMessage);

   }

   /**
    *  Log an error thrown from some operation
   */
   public static void logErrorThrowable(Throwable thisException, String thisCategory) {
      
         getCategory(thisCategory).error(thisException.getClass().getName(), thisException);

   }

   /**
    *  Log an error thrown from some operation
    *  with some additional message
   */
   public static void logErrorThrowable(String thisErrorMessage, Throwable thisException, String thisCategory) {
      
         getCategory(thisCategory).error(thisErrorMessage, thisException);

   }

   public static void logInfoMessage(String infoMessage, String thisCategory) {

         getCategory(thisCategory).info(infoMessage);

   }

   public static void logWarningMessage(String warningMessage, String thisCategory) {
      
         getCategory(thisCategory).warn(warningMessage);

   }

   public static void logDebugMessage(String debugMessage, String thisCategory) {

         getCategory(thisCategory).debug(debugMessage);

   }
   
   public static void logDebugThrowable(Throwable thisException, String thisCategory) {
      
      getCategory(thisCategory).debug(thisException.getClass().getName(), thisException);

   }   
   
}

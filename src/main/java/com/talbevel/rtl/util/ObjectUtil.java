package com.talbevel.rtl.util;

import com.talbevel.rtl.RtlException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class ObjectUtil
{
   public static final String           DOT_SIGN = ".";

   public static final String           BOOLEAN_TRUE = "true";
   public static final String           BOOLEAN_FALSE = "false";
   public static final String           BOOLEAN_YES = "yes";
   public static final String           BOOLEAN_NO = "no";
   public static final String           BOOLEAN_ON = "on";
   public static final String           BOOLEAN_OFF = "off";
   protected static final String        CREATE_OBJECT = "createObject";         //... 'createObject'
   protected static final String        GET_CLASS = "getClass";                 //... 'getClass'
   protected static final String        NEW_INSTANCE = "newInstance";           //... 'newInstance'

   protected static ClassLoader  m_classLoader;

   /******************
   **
   **   Cache related variables and methods.
   **
   ******************/
   /******************
   **
   **  The cache of property descriptors.
   **
   ******************/
   protected static boolean m_UsePropertyCache = true;
   protected static Map m_Properties = Collections.synchronizedMap (new HashMap());
   
   public ObjectUtil()
   {
      
      // do nothing here.
      //
   }
   
   
   
   
   public static void sortObjectArray(Object [] objects, String propName, boolean ascending)
      throws RtlException
   {
      if (objects.length == 0)
         return;
              
      Object firstObject = null;
      for (int i=0; i<objects.length && firstObject == null; i++)
         firstObject = objects[i];
      if (firstObject == null)
         return;
      
      PropertyDescriptor propDesc = getPropertyDescriptor (firstObject, propName);
      
      if (propDesc == null)
         return;
      
      Method method = propDesc.getReadMethod();
      if (method == null)
         return;
      
      SortEntry [] sort_objects = new SortEntry[0];
      
      try
      {
         sort_objects = new SortEntry[objects.length];
         
         for (int i=0; i<objects.length; i++)
         {
            Object propValue = null;
            if (objects[i] != null)
            {
               propValue = method.invoke (objects[i], (Object[])null);
            }
            sort_objects[i] = new SortEntry (propValue, objects[i]);
         }
      }
      catch (Exception e)
      {
         throw new RtlException (e);
      }
      
      // now that we've got the array, sort it.
      //
      Arrays.sort (sort_objects, new SortEntryComparator (ascending));
      
      // now put the objects back and return.
      //
      for (int i=0; i<sort_objects.length; i++)
      {
         objects[i] = sort_objects[i].entry;
      }
      
      return;
   }
   
   
   
   
   public static Object createObject(String className)
   {
        try {
            Class clazz = getClass(className);
            return clazz.newInstance();
        }
        catch(Exception e) {
            Debug.warn(e);
            return null;
        }
   }
   
   
   public static Class getClass (String className) throws ClassNotFoundException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        
        boolean tryLocal = true;
        if (classLoader == null) {
            classLoader = ObjectUtil.class.getClassLoader();
            tryLocal = false;
        }
        
        Class klass = null;
        
        try {
            klass = classLoader.loadClass(className);
        }
        catch (ClassNotFoundException exp) {
            if (! tryLocal) {
                throw exp;
            }

            // fall back to the loader of this class.
            klass = ObjectUtil.class.getClassLoader().loadClass(className);
        }
        
        return klass;
   }
   
   
   
   public static ClassLoader getClassLoader() {
        return m_classLoader == null ? Thread.currentThread().getContextClassLoader() : m_classLoader;
   }
   
   
   public static void setClassLoader(ClassLoader classLoader) {
       m_classLoader = classLoader;
   }

   
   
   
   public static Object StringToValue (String text, Class type)
   {
      // ever tricky, booleans have to be handled first, but we should
      // set a default value if we're asked to.
      //
      if (text == null)
      {
         if (type.equals (Boolean.class) || type.equals (Boolean.TYPE))
            text = BOOLEAN_FALSE;
         else
            return null;
      }
      
      // now, take care of all other data types.
      //
      if (type == String.class)
         return text;
      else if (type == Boolean.class || type == Boolean.TYPE)
      {
         if (text.equalsIgnoreCase(BOOLEAN_ON) || text.equalsIgnoreCase(BOOLEAN_TRUE))
            text = BOOLEAN_TRUE;
         else
            text = BOOLEAN_FALSE;
         return new Boolean(text);
      }
      else if (type == Byte.class || type == Byte.TYPE)
         return new Byte(text);
      else if (type == Character.class || type == Character.TYPE)
      {
         // if there's more than one character, we'll take the first one.
         // if there's none, leave it alone.
         //
         return text.length() > 0 ? new Character (text.charAt(0)) : null;
      }
      else if (type == Short.class || type == Short.TYPE)
         return new Short (text);
      else if (type == Integer.class || type == Integer.TYPE)
         return new Integer (text);
      else if (type == Float.class || type == Float.TYPE)
         return new Float (text);
      else if (type == Long.class || type == Long.TYPE)
         return new Long (text);
      else if (type == Double.class || type == Double.TYPE)
         return new Double (text);
      else if (type == String[].class) {
          return StringTools.getArrayFromCsvString(text);
      }
      else 
          // whatever it is, for we don't know how to handle it once more,
          // just return the string back unaltered.
          return text;
   }  
      
   
   
   public static boolean isArrayOf(Object toCheck, Class arrayItem) 
   {
       Class checkClass = toCheck.getClass();
       
       if (! checkClass.isArray()) return false;
       
       Class checkItem = checkClass.getComponentType();
       
       return checkItem != null && arrayItem.isAssignableFrom(checkItem);
   }

   

   public static boolean isArray(Object toCheck) 
   {
           if (toCheck == null)
           {
               return false;
           }
           return toCheck.getClass().isArray();
   }       
   
   
   
   private static PropertyDescriptor findPropertyDescriptor (PropertyDescriptor[] anArray, String aPropertyName)
   {
      PropertyDescriptor property = null;
      
      if (anArray == null || anArray.length == 0)
         return property;
      for(int i=0;i<anArray.length;i++)
      {
         PropertyDescriptor thisDesc = anArray[i];
         
         if (thisDesc.getName().equalsIgnoreCase (aPropertyName))
         {
            property = thisDesc;
            break;
         }
      }
      
      return property;
   }
   
   
   
   
   
   /******************
   *
   *   Cache related methods.
   *
   ******************/
   /***********
    	**
    	**  Obtains the proper request string to locate the correct cached PropertyDescriptor
    	**  object.
    	**
    	**  @param: anInstance (IN) - the instance to be inquired about.
    	**  @param: aPropertyName (IN) - the property of the class being moved in.
    	** 
    	**  @return: the cache key made of the class name and the lower-cased property name.
   	*
   	************/
   private static String getPropertyCacheRequest (Object anInstance, String aPropertyName)
   {
      StringBuffer szBuffer = new StringBuffer();
      
      szBuffer.append (anInstance.getClass().getName());
      szBuffer.append (DOT_SIGN);
      szBuffer.append (aPropertyName.toLowerCase());
   
      return szBuffer.toString();
   }
   
   
   
   /***********
    	**
    	**  Looks up the cached PropertyDescriptor object for the given property.
    	**
    	**  @param: anInstance (IN) - the instance to be inquired about.
    	**  @param: aPropertyName (IN) - the property of the class being moved in.
    	** 
    	**  @return: the PropertyDescriptor instance if such has been cached earlier or null
    	**           if such has not been cached or has been flushed from the cache.
   	*
   	************/
   public static PropertyDescriptor getCachedPropertyDescriptor (Object anInstance, String aPropertyName)
   {
      String szCacheRequest = getPropertyCacheRequest (anInstance, aPropertyName);
      
      return (PropertyDescriptor) m_Properties.get (szCacheRequest);
   }
   
   
   
   /***********
    	**
    	**  Permits flushing the entire array of cached PropertyDescriptor instances.
   	**
   	************/
   public static void flushPropertyDescriptorCache()
   {
      m_Properties.clear();
   } 
   
   
   
   private static void cacheDescriptorsArray (Object anInstance, PropertyDescriptor[] arDescriptors)
   {
      for (int i=0; i<arDescriptors.length; i++)
      {
         PropertyDescriptor descEntry = arDescriptors[i];
         
         // add it to the cache.
         //
         String szCacheKey = getPropertyCacheRequest (anInstance, descEntry.getName());
            
         m_Properties.put (szCacheKey, descEntry);
      }
      
      markClassCached (anInstance.getClass());
      
      return;
   }
   
   
   
   private static void markClassCached (Class clazz)
   {
      m_Properties.put (clazz.getName(), new Boolean (true));
      
      return;
   }
   
   
   
   private static boolean isClassCached (Class clazz)
   {
      Boolean isCached = (Boolean) m_Properties.get (clazz.getName());
      
      return (isCached != null);
   }
   
   
   
   /******************
   *
   *   PropertyDescriptor related methods.
   *
   ******************/
   /*********
    	**
    	**  Provides means to obtain the proper PropertyDescriptor instance (that contains,
    	**  among other things, the data about the read/write methods to manipulate the
    	**  given property of the class) for a given property in a known class using
    	**  java.beans.Introspector class.
    	**
    	**  @param: anInstance (IN) - the class instance that we need to find the property
    	**                            descriptor for.
    	**  @param: aPropertyName (IN) - the name of the property that we obtain the
    	**                            descriptor for.
    	**
    	**  @return: the PropertyDescriptor instance representing the desired property of
    	**           the given class.
   	**
   	*********/
   public static PropertyDescriptor getPropertyDescriptor (Object anInstance, String aPropertyName)
   {
      if (anInstance == null || aPropertyName == null)
         throw new IllegalArgumentException("ClassTools.getPropertyDescriptor: invalid parameters passed.");
         
      PropertyDescriptor foundDesc = null;
      if (m_UsePropertyCache)
      {
         foundDesc = getCachedPropertyDescriptor (anInstance, aPropertyName);
         if (foundDesc != null)
            return foundDesc;
      }
   
      Class instanceClass = anInstance.getClass();
      
      try
      {
         BeanInfo beanInfo = Introspector.getBeanInfo (instanceClass);
         PropertyDescriptor[] descArray = beanInfo.getPropertyDescriptors();
         
         if (m_UsePropertyCache)
         {
            if (! isClassCached (anInstance.getClass()))
            {
               cacheDescriptorsArray (anInstance, descArray);
            }
            
            // proceed to retrieve the value from the descriptors.
            //
            foundDesc = findPropertyDescriptor (descArray, aPropertyName);
         }
         else
         {
            foundDesc = findPropertyDescriptor (descArray, aPropertyName);
         }
      }
      catch(Exception exc)
      {
         Debug.fatal (exc);
         return null;
      }

      return foundDesc;
   }
   
   
   
   public static PropertyDescriptor[] getPropertyDescriptors(Class instanceClass)
   {
       PropertyDescriptor[] descArray = null;
       
       try {
            BeanInfo beanInfo = Introspector.getBeanInfo (instanceClass);
            descArray = beanInfo.getPropertyDescriptors();
       }
       catch(IntrospectionException e) {
           Debug.warn("Error getting properties information for class: " + instanceClass.getName(), e);
       }
       
       return descArray;
   }
   
   
   
   
   /*******************
   **
   **   Property manipulation methods.
   **
   *******************/
   /*******************
    	**
    	**  Provides means to set the value of the named property of a given class.
    	**
    	**  @param: anInstance (IN) - instance of the component having a property that needs to be set up.
    	**  @param: aPropertyName (IN) - name of the property to set up.
    	**  @param: aValue (IN) - value of the property to set up (an instance of this object has to be
    	**                        an instance of the data type required for that field).
   	**
   	******************/
   public static void setProperty (Object anInstance, String aPropertyName, Object aValue)
   {
      // Check basic conditions
      //
      if (anInstance == null || aPropertyName == null || aPropertyName.length() == 0)
         throw new IllegalArgumentException("ClassTools.setProperty: illegal arguments.");
         
      try
      {
         PropertyDescriptor foundDesc = getPropertyDescriptor (anInstance, aPropertyName);
         
         if (foundDesc == null)
            return;
         
         Method setMethod = foundDesc.getWriteMethod();
         if (setMethod == null)
            return;
                  
         setMethod.invoke (anInstance, aValue);
      }
      catch(Exception exc)
      {
         Debug.fatal ("Error[Class: " + anInstance.getClass().getName() + ", Property: " + aPropertyName + ", Value Class: " + (aValue == null ? null : aValue.getClass().getName()) + ", Value: " + aValue + "]", exc);
      }
      
      return;
   }
   
   
   
   public static boolean setPropertiesBatchEx(Object instance, Map values) {
       try {
           Iterator it = values.keySet().iterator();
           while (it.hasNext()) {
               String key = (String) it.next();
               Object value = values.get(key);
               if (value instanceof String) {
                    setPropertyByString ( instance, key, (String) value);
               }
               else {
                    setProperty(instance, key, value);
               }    
           }
           return true;
       }
       catch(Exception exp) {
           Debug.warn(exp);
           return false;
       }
   }
   
   
   /********
    	**
    	**  Provides means to set the value of the property determined by name, 
    	**  with value conveyed by the string.
    	**
    	**  @param: anInstance (IN) - instance of the object on which property we're trying to set up.
    	**  @param: aPropertyName (IN) - name of the property to be set up.
    	**  @param: aStringValue (IN) - the string representing the value of the property to be set up.
    	**
    	**  @return: true if the property has been set up, false otherwise.
   	**
   	********/
   public static boolean setPropertyByString (Object anInstance, String aPropertyName, String aStringValue)
   {
      try
      {
         if (aPropertyName.indexOf('(') != -1 ||
             aPropertyName.indexOf('[') != -1)
         {
            return setSpecialProperty(anInstance, aPropertyName, aStringValue);
         }
           
         Object propertyValue = null;
         PropertyDescriptor foundDesc = getPropertyDescriptor (anInstance, aPropertyName);
         
         if (foundDesc == null)
            return false;
            
         Method method = foundDesc.getWriteMethod();
         if (method == null)
            return false;
            
         Class propertyType = foundDesc.getPropertyType();
         
         propertyValue = StringToValue (aStringValue, propertyType);
                  
         method.invoke (anInstance, propertyValue);
                  
         return true;
      }
      catch (Exception exc)
      {
         Debug.fatal (exc);
         return false;
      }
   }
   
   
   public static boolean setSpecialProperty(Object instance, String propName, String value) {
       Method method = null;
       Object[] params = null;
           
       int index = propName.indexOf('[');
       if (index != -1) {
           String name = propName.substring(0, index);
           String indexValue = propName.substring(index+1, propName.lastIndexOf(']'));
           index = Integer.parseInt(indexValue);
           propName = name;
           
           params = new Object[2];
           params[0] = value;
           params[1] = new Integer(index);
       }
       
       else if ((index = propName.indexOf('(')) != -1)
       {
           String name = propName.substring(0, index);
           String key = propName.substring(index+1, propName.lastIndexOf(')'));
           propName = name;
           
           params = new Object[2];
           params[0] = key;
           params[1] = value;
       }
       
       Class[] paramTypes = new Class[params.length];
              
       for (int i=0; i<paramTypes.length; i++) {
           paramTypes[i] = params[i].getClass();
       }
       
       String firstChar = propName.substring(0, 1);
       propName = firstChar.toUpperCase() + propName.substring(1);
       
       try {
            method = instance.getClass().getMethod("set" + propName, paramTypes);        
            method.invoke(instance, params);     
            return true;
       }        
       catch(Exception exp) { 
            Debug.warn(exp);
       }
              
       return false;
   }
   
   
   /*********
    	**
    	**  Provides recourse to obtain the value of the named property.
    	**
    	**  @param: anInstance (IN) - the object which property we're interested in.
    	**  @param: aPropertyName (IN) - the name of the property we've been seeking.
    	** 
    	**  @return: the value of the property requested or null if it has not been found.
   	**
   	**  <p><p>
   	**  <b>Notes:</b><br>
   	**  - convert result to proper object type after calling.
      ***/
   public static Object getProperty (Object anInstance, String aPropertyName) throws RtlException
   {
      try
      {
         PropertyDescriptor foundDesc = getPropertyDescriptor (anInstance, aPropertyName);         
      
         if (foundDesc == null)
            return null;
            
         Method method = foundDesc.getReadMethod();
         if (method == null)
            return null;
            
         return method.invoke (anInstance, (Object[])null);
      }
      catch (IllegalAccessException iae) {
          throw new RtlException(iae);
      }
      catch (InvocationTargetException ite) {
          throw new RtlException(ite.getTargetException());
      }
   }
   
   
   public static Object getStaticProperty(Class clazz, String fieldName) {
        try {
            Field field = clazz.getField(fieldName);
            if (field == null) {
                return null;
            }
            return field.get(field);
        }
        catch(Exception e) {
            Debug.fatal(e);
            return null;
        }
    }


   /********
    	**
    	**  Provides means to yield proper property type depending on the type of the property
    	**  field. Good to extract values of all possible types out of XML nodes.
    	**
    	**  @param: anInstance (IN) - instance of the component having a property the value of
    	**                            which we need to obtain.
    	**  @param: aPropertyName (IN) - name of a property we're requiring the value of.
    	**  @param: aStringValue (IN) - the value of the property conveyed in a string.
    	**
    	**  @return: proper instance of the object representing the value (if the value could
    	**           not be parsed/translated correctly, this variable will return null.
   	**
   	********/
   public static Object convertToPropertyType (
      Object anInstance, String aPropertyName, String aStringValue)
   {
      if (anInstance == null || aPropertyName == null || aStringValue == null)
         throw new IllegalArgumentException("ClassTools.convertToPropertyType: invalid parameters.");
         
      PropertyDescriptor propertyDesc = getPropertyDescriptor (anInstance, aPropertyName);
      if (propertyDesc == null)
         return null;
         
      Class propertyType = propertyDesc.getPropertyType();
      return StringToValue (aStringValue, propertyType);
      
   }
   
   
   
   
   public static Map getProperties(Object instance) {
       Map map = new HashMap();
       
       PropertyDescriptor[] propDesc = getPropertyDescriptors(instance.getClass());
       if (propDesc != null) {
            for (int i=0; i<propDesc.length; i++) {
                try {
                    String propertyName = propDesc[i].getName();
                    Object propertyValue = getProperty(instance, propertyName);
                    map.put(propertyName, propertyValue);
                }
                catch(Exception e) {}              
            }
       }
       
       return map;
  }
   
   
   
   /*************
    	**
    	**  Allows automatically processing the given array of string-based values via passing them
    	**  to the individual components of the given instance.
    	**
    	**  @param: anInstance (IN) - the instance to receive the values.
    	**  @param: propertyValues (IN) - map of values to be passed to the instance.
      ************/
   public static void setPropertiesBatch (Object anInstance, Map propertyValues)
   {
      try
      {
         BeanInfo beanInfo = Introspector.getBeanInfo (anInstance.getClass());
         PropertyDescriptor[] descArray = beanInfo.getPropertyDescriptors();
         if (descArray == null)
            return;
            
         String propertyName = null;
         Object propertyValue = null;
         
         
         // first, make a run through the regular properties.
         // (special properties are processed differently.)
         //
         for (int i=0; i<descArray.length; i++)
         {
            propertyName = descArray[i].getName();                                    
            propertyValue = propertyValues.get (propertyName);
            
            if (propertyValue == null)
               continue;
               
            if (propertyValue instanceof String)
            {
               setPropertyByString (anInstance, propertyName, (String) propertyValue);
            }
           	else 
            {
              setProperty (anInstance, propertyName, propertyValue);
            }	
         }
         
         
         
         // now, let's see whether there are any special properties in the list.
         // let them be processed separately.
         //
         Iterator it = propertyValues.keySet().iterator();
         while (it.hasNext())
         {
            String name = (String) it.next();
            
            if (name.indexOf('(') != -1 || name.indexOf('[') != -1)
            {
               setSpecialProperty(anInstance, name, (String) propertyValues.get(name));
            }
         }
      }
      catch (Exception exc)
      {
         Debug.fatal (exc);
      }
      
      return;
   }
   
   
   
   /***************
    	**  
    	**  Allows determining whether or not a value's been changed as a result
    	**  of some action.
    	**
    	**  @param: oldValue (IN) - the original value of the property.
    	**  @param: newValue (IN) - the value of the property set to replace old
    	**                          value.
    	**
    	**  @return: true if the value has been changed, false otherwise.
   	**
   ****************/
   public static boolean hadValueChange (Object oldValue, Object newValue)
   {
      if (oldValue != null)
      {
         if (newValue != null)
         {
            if (newValue.equals (oldValue))
               return false;
         }
      }
      else if (newValue == null)
         return false;
   
      // anything else must be one flavor of "the value has been changed."
      //
      return true;
   }
   
   
   
   
   
   /**********
    	**
    	**  Returns the class name in the full class name that's been passed to the routine.
    	**
    	**  <b>IN:</b><br>
    	**  @param: aFullClassName - fully qualified class name (with package name where the
    	**                           class resides) - this method will truncate all but
    	**                           the name of the class in the full name passed as
    	**                           parameter.
    	**
    	**  <b>OUT:</b><br>
    	**  none.
    	**
    	**  <b>RETURNS:</b><br>
    	**  string containing just the class name.
   	**
   	**  <p><p><b>Exceptions:</b><br>
   	**      none.
   	**
          **********/
   public static String justClassName (String aFullClassName)
   {
      if (aFullClassName == null)
         return "";
         
      int lastDotPos = aFullClassName.lastIndexOf (DOT_SIGN);
      String className = null;
      
      if (lastDotPos != -1)
         className = aFullClassName.substring (lastDotPos+1);
      else
         className = aFullClassName;
         
      return className;
   }

   public static Object clone(Object object) throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            ObjectOutputStream ous = new ObjectOutputStream(out);
            ous.writeObject(object);
            ous.close();
            out.close();
            
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(in);
            Object theClone = ois.readObject();
            ois.close();
            in.close();
            
            return theClone;
        }
        catch (IOException e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
        catch (ClassNotFoundException e) {
           throw new CloneNotSupportedException(e.getMessage());
        }
    }   
   


    public static boolean equal(Object obj1, Object obj2) {
        return ((obj1 == null) && (obj2 == null)) ||
               ((obj1 != null) && (obj2 != null) && (obj1.equals(obj2)));
    }
    
    
    /**
     * save an object and return object as a byte array.
     */    
    public static byte[] save(Object object) {
        byte[] buffer = null;
        try {
            if (object == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
            ObjectOutputStream writer = new ObjectOutputStream(baos);
            writer.writeObject(object);
            writer.close();
            baos.close();
            buffer = baos.toByteArray();
        }
        catch(IOException e) {
            Debug.warn(e);
            buffer = null;
        }
        
        return buffer;
    }    
    
    
    
    
    
    /*
     * load and object from a byte array
     */
    public static Object load(byte[] buffer) {
        Object obj = null;
        
        try {
            if (buffer == null) return null;
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ObjectInputStream reader = new ClassLoaderObjectInputStream(bais);
            obj = reader.readObject();
            reader.close();
            bais.close();            
        }
        catch(Exception e) {
            Debug.fatal(e);
            obj = null;
        }
            
        return obj;
    }
    
    
    /*
     * Load an object from a stream
     */
    public static Object load(InputStream in) {
        Object obj = null;
        ObjectInputStream reader = null;
        try {
            if (in == null) return null;
            reader = new ClassLoaderObjectInputStream(in);
            obj = reader.readObject();
            reader.close();
        }
        catch(Exception e) {
            Debug.fatal(e);
            obj = null;
        }
            
        return obj;
    }    

    protected static class ClassLoaderObjectInputStream extends ObjectInputStream {
        public ClassLoaderObjectInputStream(InputStream in) throws IOException, StreamCorruptedException {
            super(in);
        }
        
        protected Class resolveClass(ObjectStreamClass descriptor) throws IOException, ClassNotFoundException {
            return ObjectUtil.getClass(descriptor.getName());
        }
        
    }
    
    
   
    public static boolean setPrivilegedProperty(Object instance, String propertyName, Object value) throws IllegalAccessException {
        return setPrivilegedProperty(instance, instance.getClass(), propertyName, value);
    }


    
    public static boolean setPrivilegedProperty(Object instance, Class clazz, String propertyName, Object value) throws IllegalAccessException {
        if (clazz == null) return false;
        
        Field[] fields = clazz.getDeclaredFields();
        
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(propertyName)) {
                field.setAccessible(true);
                field.set(instance, value);
                return true;
            }
        }

        Class superClass = clazz.getSuperclass();
        if (superClass != null) 
            return setPrivilegedProperty(instance, superClass, propertyName, value);
        else
            return false;
    }
     
    
    
    public static Object getPrivilegedProperty(Object instance, String propertyName) throws IllegalAccessException {
        Class clazz = instance.getClass();
        Field[] fields = clazz.getDeclaredFields();
        
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(propertyName)) {
                field.setAccessible(true);
                return field.get(instance);
            }
        }
        
        return null;
    }
    
        
    
    public static Object getField(Object instance, String name) throws IllegalAccessException {    
        for (Class clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            Field[] fields = clazz.getDeclaredFields();
            for (int index = 0; index < fields.length; index++) {
                Field field = fields[index];
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field.get(instance);
                }
            }
        }
        return null;
    }
    
        
    
    public static Field getField(Class klass, String property) {
        Field result = null;
        Field[] fields = klass.getDeclaredFields();

        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(property)) {
                field.setAccessible(true);
                result = field;
            }
        }

        return result;
    }
    
        
    
    public static boolean setPrivilegedStaticProperty(Class clazz, String propertyName, Object value) throws IllegalAccessException { 
        Field[] fields = clazz.getDeclaredFields();
        
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(propertyName)) {
                field.setAccessible(true);
                field.set(clazz, value);
                return true;
            }
        }
        
        return false;
   }
    
    
   
    public static Object getPrivilegedStaticProperty(Class clazz, String propertyName) throws IllegalAccessException { 
        Field[] fields = clazz.getDeclaredFields();
        
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(propertyName)) { 
                field.setAccessible(true);
                return field.get(clazz);   
            }  
        }
       
        return null;
    }    
   
       
   
   
   public static Serializable getObject(ObjectMessage objectMessage) throws JMSException {
       Serializable obj = null;
       Thread currentThread = Thread.currentThread();
       ClassLoader loader = currentThread.getContextClassLoader();
       try {
           currentThread.setContextClassLoader(ObjectUtil.getClassLoader());
           obj = objectMessage.getObject();   
       }
       finally {
           currentThread.setContextClassLoader(loader);
       }
       return obj;
   }
   
   
   
   public static int getNamedValue(Class clazz, String name) {
        Object obj = ObjectUtil.getStaticProperty(clazz, name);
        if (obj != null && obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        return -1;       
   }     
   
   
   
   /**
    * Copy properties from one object to another using property mapping array
    * @param fromObject From object
    * @param toObject To object
    * @param propMap   Array of string array, where case insensitive from and to names are mapped like
    *                  [ ["fromName1", "toName1"], ["fromName2", "toName2"] ]
    */
   public static void setPropertiesByMap(Object fromObject, Object toObject, String[][] propMap, boolean reverse) throws RtlException 
   {
        for (int i=0; i<propMap.length; i++) 
        {
            String propFrom = reverse ? propMap[i][1] : propMap[i][0];
            String propTo   = reverse ? propMap[i][0] : propMap[i][1];
            
            Object propValue = getProperty(fromObject, propFrom);
            String result = propValue != null ? propValue.toString() : null;
            
            setPropertyByString(toObject, propTo, result);
        }
   }      
   
   
   /**
    * Gets instance of the class specified in parameter
    */
   public static Object getInstance(String className) throws Exception {
        Class clazz = getClass(className);
        Method getInstanceMethod = getSingletonInstanceMethod(clazz);
        Object instance = null;
        if (getInstanceMethod == null) {
            instance = clazz.newInstance();
        }
        else {
            instance = getInstanceMethod.invoke(null);
        }
        return instance;
   }

   protected static Method getSingletonInstanceMethod(Class clazz) {
        try {
            return clazz.getMethod("getInstance");
        }
        catch(Exception e) {
        }
        return null;
    }   
   
    
   
   /***************
    	**
    	**  Embedded class used to store the value and the related to it data
    	**  in order to allow easier sorting of the arrays and vectors.
   	**
   	****************/
   static class SortEntry
   {
      Object value;
      Object entry;
      
      public SortEntry (Object aValue, Object anEntry)
      {
         value = aValue;
         entry = anEntry;
      }
   }
   
   static class SortEntryComparator implements Comparator
   {
      boolean m_ascending;
      
      public SortEntryComparator(boolean ascending)
      {
         m_ascending = ascending;
      }
      
      public int compare (Object first, Object second)
      {
         Object prop1 = ((SortEntry)first).value;
         Object prop2 = ((SortEntry)second).value;
                  
         if (prop1 == null && prop2 == null)
            return 0;
         else if (prop1 == null && prop2 != null)
            return m_ascending ? 1 : -1;
         else if (prop1 != null && prop2 == null)
            return m_ascending ? -1 : 1;
         return m_ascending 
                        ? ((Comparable)prop1).compareTo ((Comparable)prop2)
                        : ((Comparable)prop2).compareTo ((Comparable)prop1);
      }
   }

}

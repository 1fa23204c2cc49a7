/*
 * Base class for named services: the constructor trims the name and rejects a null or blank one
 * with an Exception, so getName returns a non-empty trimmed string; subclasses supply startUp and
 * shutdown.
 */
package com.talbevel.ims.bootstrap;

 public abstract class Service {
    
       private String serviceName = null;
       
       public Service(String name) throws Exception{
          if(name == null){
               throw new Exception("Service Name cannot be Null.");
          }else {
               name = name.trim();
               if(name.equals(""))throw new Exception("Service Name cannot be Empty.");
           }
           this.serviceName = name;
       }
       
       public abstract void startUp() throws Exception;
       public abstract void shutdown() throws Exception;
       
       public String getName(){
            return serviceName;
       }
    }

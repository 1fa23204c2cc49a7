package com.talbevel.ims.businessprocess;

import com.talbevel.config.ConfigManager;
import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.EmailDefinition;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/**
 * The EmailProviderService is responsible for sending Business Process notifications.
 */
public class EmailProviderServiceImpl extends EmailProviderService implements EnvironmentListener {

	/**
	 * Key in the "email" configuration properties holding the fallback sender address.
	 */
	private static final String ADMIN_EMAIL_ADDRESS = "admin.email.address";

   /**
	* A reference to a logger.
	*/
   private final static Logger logger = Logger.getLogger("ims.tmt.EmailProviderService");

	/**
	 * Common string constants.
	 */
	private static final String EMAIL_TEMPLATE_PATH = "emailTemplates";
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Used for both the encoded subject and the body charset when the caller passes a null or
	 * empty encoding.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8"; // Default character encoding for e-mails

   private String rootTemplateFilePath = "";
   private String sysAdminEmailID = "";

   /**
    * Created in startUp and keyed by environment unique name. Hashtable methods are synchronized,
    * so listener callbacks and lookups do not corrupt the map.
    */
   private Hashtable emailSettingsForAllEnv = null;

   private Properties emailProperties;
    
   /**
    * Creates the e-mail provider service.
    */
   public EmailProviderServiceImpl() throws Exception 
   {
      super();
   }

   /**
    * Called by IM load manager when starting the service.
    */
   public void startUp() throws Exception 
   {
      // Properties and the settings map must exist before the listener is registered, because
      // startEnvironment writes to the map.
      emailProperties = ConfigManager.getInstance().getConfigProperties ("email");
      sysAdminEmailID = emailProperties.getProperty(ADMIN_EMAIL_ADDRESS, "");

      rootTemplateFilePath = EMAIL_TEMPLATE_PATH;
   	this.emailSettingsForAllEnv = new Hashtable();
		 
		InternalServiceAccessor.getEnvironmentService().addListener(this);
   }

   /**
    * Called by IM load manager when starting an IME.
    * @param environment the environment to start.
    */
	public void startEnvironment(ImsEnvironment environment)
	{
		try
		{
			String key = environment.getUniqueName();
			EmailSettings emailSettings = new EmailSettings();
			// If reading the definition throws, nothing is stored; the error is logged and
			// getEmailSettings returns null for that environment.
			EmailDefinition emailDef = environment.getEnvironmentSettingsProvider().getEmailDefinition();

			emailSettings.setEventsMailEnabled(emailDef.isEventsMailEnabled());
			emailSettings.setTasksMailEnabled(emailDef.isTasksMailEnabled());
			emailSettings.setWorkflowMailEnabled(emailDef.isWorkflowMailEnabled());


			// For example, template root "default" gives "emailTemplates/default".
			emailSettings.setDirectory(rootTemplateFilePath + PATH_SEPARATOR + emailDef.getTemplateRoot());
			emailSettings.setAdminEmailAddress(emailDef.getAdminEmailAddress());
		
			emailSettings.setEnabledEvents(emailDef.getEvents());
			emailSettings.setEnabledTasks(emailDef.getTasks());
			emailSettingsForAllEnv.put(key, emailSettings);
			
			logger.debug("--------- Email Settings -----------");
			logger.debug("IME: " + key);
			logger.debug("Enabled events Mail: " + emailSettings.eventsMailEnabled);
			logger.debug("Enabled tasks Mail: " + emailSettings.tasksMailEnabled);
			logger.debug("Enabled Events:" + emailSettings.getEnabledEvents());
			logger.debug("Enabled Tasks:" + emailSettings.getEnabledTasks());
			logger.debug("Template dir:" + emailSettings.getDirectory());
			logger.debug("Administrator Email Address:" + emailSettings.getAdminEmailAddress());
			logger.debug("---------------------------------------");
		}
		catch (SmApiException e)
		{
			logger.error("While loading e-mail settings for " + environment.getFriendlyName(), e);
		}
	}

	/**
    * Called by IM load manager when stopping an IME.
    * @param environment the environment to stop.
    */
	public void stopEnvironment(ImsEnvironment environment)
	{
		// After removal, getEmailSettings returns null for this environment.
		emailSettingsForAllEnv.remove(environment.getUniqueName());
	}

	/**
    * Called by the IM load manager on server shutdown.
    */
   public void shutdown() throws Exception
   {
   }

   /**
    * Returns the name of the event (excludes the package name).
    */
	public static String getEventName(Object o)
	{
		// For example, "com.x.UserCreatedEvent" gives "UserCreatedEvent"; a name with no package
		// is returned unchanged.
		String shortName = o.getClass().getName();

		int indexOfLastDot = shortName.lastIndexOf(".");
		if (indexOfLastDot == -1) return shortName;

		shortName =  shortName.substring(indexOfLastDot + 1);
		return shortName;
	}

   /**
    * The key is the environment unique name used in startEnvironment; an unknown or stopped
    * environment gives null.
    */
   public EmailSettings getEmailSettings(String envOID) throws Exception {
      return (EmailSettings)emailSettingsForAllEnv.get(envOID);
   }
   /**
    * method gets the default email ID of business processes in the System Admin
    * which is used as a default from address when tasks from IM Admin are sent
    * for approval to another administrator.
    *
    * @return a string holding the default email address.
    */
   public String getAdminEmailID() {
      return sysAdminEmailID;
   }


   
   /**
    * Sends mail to a given recipient.
    *
    * @param _from sender's e-mail address
    * @param _to recipient's e-mail address
    * @param _cc CC e-mail address
    * @param _bcc BCC e-mail address
    * @param _encoding Character encoding to use
    * @param _contentType Content type of the mail (ex: text/plain)
    * @param _priority 1=highest 2=high 3=normal 4=low 5=lowest
    * @param _subject Subject of the e-mail
    * @param _body Body of the e-mail
    * @exception MessagingException Failed to send e-mail, details in inner exceptions
    */
   public void sendMail (
                               String _from, String _to, String _cc, String _bcc, 
                               String _encoding, String _contentType, String _priority, 
                               String _subject, String _body) throws Exception
   {
      // Delegates with no additional headers.
      sendMail (_from, _to, _cc, _bcc,
         _encoding, _contentType, _priority, null, _subject, _body);
   }
   
   public void sendMail (
                               String _from, String _to, String _cc, String _bcc, 
                               String _encoding, String _contentType, String _priority, HashMap _additionalHeaders,
                               String _subject, String _body) throws Exception
   {
      // A failed JNDI lookup aborts the send with a MessagingException.
      javax.mail.Session session = null;
      try
      {
         String jndiName = J2EEVendor.getInstance().getProperty("mail.jndi.name");
         session = (javax.mail.Session) PortableRemoteObject.narrow(
            com.talbevel.ims.j2ee.ServiceLocator.getInstance().lookup( jndiName), javax.mail.Session.class);
      }
      catch(javax.naming.NamingException ne) {
         throw new MessagingException("Mail session lookup failed", ne);
      }
      try {
         MimeMessage message = new MimeMessage(session);

         // If from address is empty then fill with administrator email address
         String from = _from;
         if (from == null || from.trim().equals(""))
         {
            // Fallback sender from configuration; if it is also missing, the send fails with "No
            // 'from' address specified".
            from = (String) emailProperties.get(ADMIN_EMAIL_ADDRESS);
         }

         // The 'To' address is mandatory
         String to = _to;
         if (to == null || to.trim().equals("")) throw new MessagingException("No 'To' address specified");

         // Non-strict parsing accepts a comma-separated list of addresses.
         InternetAddress[] toAddrs = InternetAddress.parse(to, false);
         message.setRecipients(Message.RecipientType.TO, toAddrs);

         // Setup the 'cc' header if there is any
         if (_cc != null)
         {
            InternetAddress[] ccAddrs = InternetAddress.parse(_cc, false);
            message.setRecipients(Message.RecipientType.CC, ccAddrs);
         }

         // Setup the 'bcc' header if there is any
         if (_bcc != null)
         {
            InternetAddress[] bccAddrs = InternetAddress.parse(_bcc, false);
            message.setRecipients(Message.RecipientType.BCC, bccAddrs);
         }

         // Get the encoding
         String encoding = _encoding;
         if (encoding == null || encoding.length() == 0) encoding = DEFAULT_ENCODING;

         // Set the subject, encoded if needed
         if (_subject != null)
         {
            message.removeHeader("Subject");
            // encodeText returns plain ASCII unchanged and otherwise produces an encoded word in
            // the given charset.
            message.setHeader("Subject", MimeUtility.encodeText(_subject, encoding, null));
         }

         // Set the from field
         if (from == null) throw new MessagingException("No 'from' address specified");
         message.setFrom(new InternetAddress(from));

         // Set the sent date
         message.setSentDate(new java.util.Date());

         // Create a Multipart
         MimeMultipart msgbody = new MimeMultipart();

         // Create part one
         MimeBodyPart html =  new MimeBodyPart();

         // Now set the content of the body part
         _contentType += ";charset=" + encoding;
         // The body is a single MIME part; for example, "text/html" becomes
         // "text/html;charset=UTF-8".
         html.setContent(_body, _contentType);
         msgbody.addBodyPart(html);
         message.setContent(msgbody);

         //set priority
         message.addHeader("X-Priority", _priority);

         // add the additional headers, if any
         if(_additionalHeaders != null && _additionalHeaders.size() != 0) {
            Iterator iter = _additionalHeaders.entrySet().iterator();
            while(iter.hasNext()) {
               Map.Entry entry = (Map.Entry)iter.next();
               // A non-String key or value aborts the send with a MessagingException; nothing is
               // sent.
               if(entry.getKey() instanceof String && entry.getValue() instanceof String)
                  message.addHeader((String)entry.getKey(), (String)entry.getValue());
               else
                  throw new MessagingException(
                     "Key/Value pairs for _additionalHeaders must be Strings");
            }
         }

         javax.mail.Transport.send(message);
      } catch (MessagingException error) {
         throw error;
      }
   }
}

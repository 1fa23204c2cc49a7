package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;

import java.util.HashMap;

/**
 * The EmailProviderService is responsible for sending Business Process notifications.
 */
public abstract class EmailProviderService extends Service {
   
    /**
     * Creates the service under the name "EmailProviderService".
     */
    public EmailProviderService() throws Exception {
        // The name the service is registered under.
        super("EmailProviderService");
    }

    
    
    /**
     * Called by IM load manager when starting the service.
     */
    public abstract void startUp() throws Exception;

    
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
    public abstract void sendMail (
                               String _from, String _to, String _cc, String _bcc, 
                               String _encoding, String _contentType, String _priority, 
                               String _subject, String _body) throws Exception;
    
    /**
     * Same as the nine-argument form, plus extra headers added to the message.
     */
    public abstract void sendMail (
                               String _from, String _to, String _cc, String _bcc, 
                               String _encoding, String _contentType, String _priority, HashMap _additionalHeaders,
                               String _subject, String _body) throws Exception;
    
    /**
     * Returns the e-mail settings kept for one environment.
     */
    public abstract EmailSettings getEmailSettings(String envOID) throws Exception;
    public abstract String getAdminEmailID();
}

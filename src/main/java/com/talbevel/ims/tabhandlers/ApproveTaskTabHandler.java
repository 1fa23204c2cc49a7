/*
 * Gives approval task code typed access to the task session's subject as a user; the cast fails if
 * the subject is not a User.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class ApproveTaskTabHandler extends TabHandlerBase {
	
	private static final long serialVersionUID = -1186542860189598870L;

	public User getUser() throws SubjectNotSetException, Exception{
		return (User)_taskSession.getSubject();
	}

}

package com.talbevel.portal.service.workflow.core;

/**
 * Id of a workflow object, carrying a type code and the backend's native id.
 */
public interface IWFObjectId {

	public String toString();

	public int getType();

	public void setType(int type);

	public boolean equals(Object obj);

	/**
	 * @class IWFObjectId
	 * @return Object
	 *
	 *         returns the native id of this object
	 */
	public Object getNativeID();
}

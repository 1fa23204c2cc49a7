/*
 * Adds no behaviour; everything comes from TabHandlerBase.
 */
package com.talbevel.ims.tabhandlers;

public class AuxDataTabHandler extends TabHandlerBase {
	
}

package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.util.List;

public interface ListHandler extends ScreenHandler {

    /**
     * Name of the screen field group that ListScreenHandlerBase.getFields reads.
     */
    public static final String FIELDS = "Fields";

    /**
     * Initializes the screen fields for the given managed object.
     * @param mo The ManagedObject
     * @throws Exception
     */
    public abstract void initializeFields(ManagedObject mo) throws Exception;

    /**
     * Validates the field values of the given ManagedObjects.
     * @param listObjects The list of ManagedObjects
     * @throws Exception
     */
    public abstract void validateFields(List<ManagedObject> listObjects) throws Exception;

}

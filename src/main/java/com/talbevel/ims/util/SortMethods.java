package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * This class provides static methods to sort Vectors and Arrays
 * of SDK Objects, including Task, Role and Organization Objects.
 *
 */
public class SortMethods{

	/**
	 * Sorts a Vector with SDK Objects, including Tasks and Roles
	 * @param vIn
	 * @return sorted Vector
	 */
	public static synchronized Vector sortVector(Vector vIn){

		// A new sorted Vector comes back only for two or more elements of a supported type;
		// otherwise the input instance itself, possibly null, is returned.
		Vector vOut = new Vector();
		// only sort not-null vectors with more than one entry
		if( vIn != null && vIn.size() > 1 ){
			// we use the first element in the list to determine the 
			// Object type in order to apply the correct comparator
			// we assume that all objects of the vector are same type!
			Object obj = vIn.elementAt(0);
			if (obj instanceof Task || 
					obj instanceof Role ||
					obj instanceof Organization ||
					obj instanceof ImsManagedObjectAttrDefinition
			){

				// sortArray sorts the toArray copy, so vIn keeps its original order.
				Object [] out = sortArray(vIn.toArray());
				vOut.addAll(Arrays.asList(out));
				return vOut;
			}
		}
		return vIn;
	}

	/**
	 * Sorts on Object Array with SDK Objects, including Tasks and Roles
	 * @param in Object[]
	 * @return sorted Object[]
	 */
	public static synchronized Object [] sortArray(Object [] in){

		Comparator comp = null;
		// Sorts in place and returns the same array; null, empty and unsupported arrays come back
		// untouched.
		if (in != null && in.length > 0 ){
			// we use the first element in the list to determine the 
			// Object type in order to apply the correct comparator
			// we assume that all objects of the array are same type!
			Object obj = in[0];
			if (obj instanceof Task){
				comp = TaskComparator.getInstance();
			}
			else if (obj instanceof Role){
				comp = RoleComparator.getInstance();
			}
			else if (obj instanceof Organization){
				comp = OrgComparator.getInstance();
			}
			else if ( obj instanceof ImsManagedObjectAttrDefinition ){
				comp = ObjectDefAttrComparator.getInstance();
			}
			// for unknown classes return the array "as is"
			else{
				return in;
			}
			// Only the first element picks the comparator, so every element must suit it.
			Arrays.sort(in,comp);
		}
		return in;
	}

	/**
	 * Sorts a Vector with SDK Managed Objects by attribute
	 * @param vIn
	 * @param sortParam String of sort parameters
	 * @return sorted Vector
	 */
	public static synchronized Vector sortVector(Vector vIn, String sortParam){

		Vector vOut = new Vector();
		// only sort not-null vectors with more than one entry
		if( vIn != null && vIn.size() > 1 ){
			Object obj = vIn.elementAt(0);
			if (obj instanceof ManagedObject){

				// The sort parameter is set on the comparator just before sorting; sortVector
				// holds the class lock across both steps, but direct callers of this overload do
				// not.
				Object [] out = sortArray(vIn.toArray(), sortParam);
				vOut.addAll(Arrays.asList(out));
				return vOut;
			}
		}
		return vIn;
	}

	/**
	 * Sorts an Object Array with SDK Managed Objects by attribute
	 * @param in Object[]
	 * @param sortParam String of sort parameters
	 * @return sorted Object[]
	 */
	protected static Object [] sortArray(Object [] in, String sortParam){

		Comparator comp = null;
		if (in != null && in.length > 0 ){
			Object obj = in[0];
			if (obj instanceof ManagedObject){
				comp = AttributeComparator.getInstance().setSortParameter(sortParam);
			}
			// for unknown classes return the array "as is"
			else{
				return in;
			}
			Arrays.sort(in,comp);
		}
		return in;
	}

}

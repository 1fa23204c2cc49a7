/*
 * Keeps one int of bit flags per page parameter, marking it as current, addition, deletion, update
 * or scoping. The is methods test a single bit of a parameter's value, and the set methods turn a
 * single bit on or off without touching the others, so several flags can hold at once. toString
 * walks every parameter and names the flags that are set. A parameter index outside the array
 * throws ArrayIndexOutOfBoundsException.
 */
package com.talbevel.ims.util;

/**
 * This class is to give a page the ability to tell the display what
 * part of the result is the current selected result, which is the addition to the result,
 * which is the Deletion to the result, which is the scope to the result or which is and update to
 * the result.
 */

public class PageDisplayHelper
{
    /**
     * Sets how many parameters toString reports; each constructor makes it equal to the array
     * length.
     */
    private int numberOfParameters = 0;
    private int [] displayValues = null;

    /**
     * Each flag is its own bit, so flags combine with OR: CURRENT_ONLY | ADDITION_ONLY gives 0x06,
     * meaning current and addition.
     */
    public static final int CURRENT_ONLY = 0x02;  // for specific task
    public static final int ADDITION_ONLY = 0x04;
    public static final int DELETION_ONLY = 0x08;
    public static final int UPDATE_ONLY = 0x10;
    public static final int SCOPING = 0x20;

    /**
     * do not use
     */
    public PageDisplayHelper( int [] paramDisplayValues )
    {
        numberOfParameters = paramDisplayValues.length;
        // The caller's array is stored by reference, so later set calls change that same array.
        displayValues = paramDisplayValues;
    }

    /**
    * this is to use in conjuction with an add/remove participant task
    */
    public PageDisplayHelper ( int firstValue, int secondValue )
    {
        numberOfParameters = 2;
        displayValues = new int [] {firstValue, secondValue};
    }

    public PageDisplayHelper()
    {
        numberOfParameters = 2;
        // Two parameters with no flags set.
        displayValues = new int [] {0, 0};
    }

    public boolean isCurrent( int paramNumber )
    {
        // True whenever the bit is set, even alongside others: 0x06 gives true here.
        return ( displayValues[paramNumber] & CURRENT_ONLY ) != 0;
    }

    public boolean isCurrentOnly( int paramNumber )
    {
        // Needs the value to be exactly 0x02, so 0x06 gives false here although isCurrent gives
        // true.
        return displayValues[paramNumber] == CURRENT_ONLY;
    }

    public boolean isAddition( int paramNumber )
    {
        return ( displayValues[paramNumber] & ADDITION_ONLY ) != 0;
    }

    public boolean isDeletion( int paramNumber )
    {
        return ( displayValues[paramNumber] & DELETION_ONLY ) != 0;
    }

    public boolean isUpdate( int paramNumber )
    {
	    return ( displayValues[paramNumber] & UPDATE_ONLY ) != 0;
    }

    public boolean isScoping( int paramNumber )
    {
        return ( displayValues[paramNumber] & SCOPING ) != 0;
    }

    public void setCurrent(int paramNumber, boolean flag)
    {
        if( flag )
        {
            displayValues[paramNumber] |= CURRENT_ONLY;
        }
        else
        {
            // AND with the complement clears only this bit: 0x06 becomes 0x04.
            displayValues[paramNumber] &= ~CURRENT_ONLY;
        }
    }

    public void setAddition( int paramNumber, boolean flag )
    {
        if ( flag )
        {
            displayValues[paramNumber] |= ADDITION_ONLY;
        }
        else
        {
            displayValues[paramNumber] &= ~ADDITION_ONLY;
        }
    }

    public void setDeletion( int paramNumber, boolean flag )
    {
        if ( flag )
        {
            displayValues[paramNumber] |= DELETION_ONLY;
        }
        else
        {
            displayValues[paramNumber] &= ~DELETION_ONLY;
        }
    }

    public void setUpdate( int paramNumber, boolean flag )
    {
        if ( flag )
        {
            displayValues[paramNumber] |= UPDATE_ONLY;
        }
        else
        {
            displayValues[paramNumber] &= ~UPDATE_ONLY;
        }
    }

    public void setScoping( int paramNumber, boolean flag )
    {
        if ( flag )
        {
            displayValues[paramNumber] |= SCOPING;
        }
        else
        {
            displayValues[paramNumber] &= ~SCOPING;
        }
    }
    public String toString()
    {
        StringBuffer stb = new StringBuffer ( "Page display: " );
        for ( int i = 0; i < numberOfParameters; i++ )
        {
            // A parameter with no flags prints just "param i is" with nothing after it.
            stb.append(" param ").append(i).append(" is");
            if ( isCurrent(i) )
            {
                stb.append(" CURRENT");
            }
            if ( isAddition(i) )
            {
                stb.append(" ADDITION");
            }
            if ( isDeletion(i) )
            {
                stb.append(" DELETION");
            }
            if ( isUpdate(i) )
            {
                stb.append(" UPDATE");
            }
            if ( isScoping(i) )
            {
                stb.append(" SCOPING");
            }
        }
        return stb.toString();
    }
}

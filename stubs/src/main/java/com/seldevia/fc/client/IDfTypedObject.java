/*
 * Stand-in for the repository client library, which can't be had here: an object's attributes.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfTypedObject
{
   int getValueCount(String attributeName) throws DfException;

   String getRepeatingString(String attributeName, int index) throws DfException;
}

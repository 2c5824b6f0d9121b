/*
 * Stand-in for the repository client library, which can't be had here: an object stored in a
 * repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfPersistentObject extends IDfTypedObject
{
   String getString(String attributeName) throws DfException;
}

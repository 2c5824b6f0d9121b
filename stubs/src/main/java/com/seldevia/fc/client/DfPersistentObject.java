/*
 * Stand-in for the repository client library, which can't be had here: an object of the stand-in
 * repository, read from the file <type>.properties; repeating values are separated by commas.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class DfPersistentObject implements IDfPersistentObject
{
   private final Properties m_attributes = new Properties();

   private DfPersistentObject()
   {
   }

   /**
    * Returns the object of the given type in the repository folder, or null when there is none.
    */
   static DfPersistentObject read(File repositoryFolder, String type) throws DfException
   {
      File file = new File(repositoryFolder, type + ".properties");
      if (!file.isFile())
         return null;
      DfPersistentObject object = new DfPersistentObject();
      try (InputStream in = new FileInputStream(file))
      {
         object.m_attributes.load(in);
      }
      catch (IOException e)
      {
         throw new DfException(e);
      }
      return object;
   }

   public String getString(String attributeName)
   {
      return m_attributes.getProperty(attributeName, "");
   }

   public int getValueCount(String attributeName)
   {
      String value = m_attributes.getProperty(attributeName);
      return value == null ? 0 : value.split(",").length;
   }

   public String getRepeatingString(String attributeName, int index) throws DfException
   {
      String[] values = getString(attributeName).split(",");
      if (index < 0 || index >= values.length)
         throw new DfException("No value " + index + " of " + attributeName);
      return values[index].trim();
   }
}

package com.lorratec;

/**
 * Interface to the tag filter. 
 */
public interface TagFilter
{
  /**
   * Whether the tag data matches the filter parameters
   * @param tagData the tag to test
   * @return true if the tag matches
   */
  public boolean matches(TagData tagData);  
}

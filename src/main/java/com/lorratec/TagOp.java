package com.lorratec;

/**
 * Abstract superclass of objects which allow embedded operations to be performed on tags. 
 */
public abstract class TagOp
{
}

package com.lorratec;

/**
 * A {@link SReaderCommException} represents transport types of Exceptions, including:
 * <ul>
 * 	<li>Connecting to the reader could not be achieved in time
 * 	<li>Any communication between the client and the reader
 * </ul>
 * Mostly this is a wrapper around communication exceptions.
 * But other transport related exceptions happen.
 *
 */
public class SReaderCommException extends ReaderException
{
  /**
   * Protected, so only classes in this package or subclasses can raise a communication exception.
   */
  protected SReaderCommException(String msg)
  {
    super(msg);
  }
}

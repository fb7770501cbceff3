package com.lorratec;

/**
 * Interface for serial transports used to talk to a Solid Modules using the binary serial protocol. 
 */
public interface SerialTransport 
{
  void setPort(int port) throws ReaderException;
  void open() throws ReaderException;
  /**
   * Sends length bytes of msg starting at offset, within timeout ms.
   */
  void sendBytes(int length, byte[] msg 
		  , int offset, int timeout) throws ReaderException;
  /**
   * Reads expectedlength bytes into buffer at offset within timeout ms and returns the filled array.
   */
  byte[] receiveBytes(int expectedlength, byte[] buffer
		  , int offset, int timeout) throws ReaderException;
  int getBaudRate() throws ReaderException;
  void setBaudRate(int rate) throws ReaderException;
  void flush() throws ReaderException;
  void shutdown() throws ReaderException;
}

/*
 * Carries reader frames over a serial device file named by the URI's path. open opens the file for
 * reading and writing, then runs stty to set the stored rate, raw mode and no echo, so setBaudRate
 * must be called before open for its rate to take effect. receiveBytes polls available() about
 * every millisecond until length bytes are read or the timeout passes. setPort does nothing here.
 * I/O failures, interruptions and a failing stty all come out as SReaderCommException.
 */
package com.thingmagic;

import com.lorratec.ReaderException;
import com.lorratec.SReaderCommException;
import com.lorratec.SerialTransport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Serial transport over a serial device file (sld:///dev/ttyS1 gives /dev/ttyS1); its speed is
 * set with the system's stty.
 */
public class SerialTransportNative implements SerialTransport {

  private String device;
  /**
   * open uses this rate when setBaudRate was never called.
   */
  private int rate = 115200;
  private FileInputStream in;
  private FileOutputStream out;

  public SerialTransportNative(String uri) {
    device = URI.create(uri).getPath();
  }

  /** SReaderCommException's constructor is protected, so it is raised through a subclass. */
  private static ReaderException commException(String message) {
    return new SReaderCommException(message) {};
  }

  @Override
  public void setPort(int port) throws ReaderException {
  }

  @Override
  public void open() throws ReaderException {
    try {
      in = new FileInputStream(device);
      out = new FileOutputStream(device);
      Process stty = new ProcessBuilder("stty", "-F", device, String.valueOf(rate), "raw", "-echo")
          .inheritIO().start();
      // waitFor blocks until stty ends; any nonzero exit status becomes a comm error that names
      // the device.
      if (stty.waitFor() != 0) {
        throw commException("stty failed on " + device);
      }
    } catch (IOException | InterruptedException e) {
      throw commException(e.toString());
    }
  }

  @Override
  public void sendBytes(int length, byte[] msg, int offset, int timeout) throws ReaderException {
    try {
      out.write(msg, offset, length);
      out.flush();
    } catch (IOException e) {
      throw commException(e.toString());
    }
  }

  @Override
  public byte[] receiveBytes(int length, byte[] buffer, int offset, int timeout) throws ReaderException {
    // The deadline is checked only when no byte is available, so a steady trickle of bytes keeps
    // the loop reading past it until length is reached.
    long end = System.currentTimeMillis() + timeout;
    try {
      for (int got = 0; got < length;) {
        int n = in.available();
        if (n > 0) {
          // Asks for no more than is both available and still missing, so read does not block; for
          // example, with length 10, 4 already got and 8 available, it reads 6.
          got += in.read(buffer, offset + got, Math.min(n, length - got));
        } else if (System.currentTimeMillis() >= end) {
          throw commException("Timeout");
        } else {
          // The 1 ms sleep keeps empty polls from spinning the CPU; an interrupt here becomes a
          // comm error.
          Thread.sleep(1);
        }
      }
    } catch (IOException | InterruptedException e) {
      throw commException(e.toString());
    }
    return buffer;
  }

  @Override
  public int getBaudRate() throws ReaderException {
    return rate;
  }

  @Override
  public void setBaudRate(int rate) throws ReaderException {
    this.rate = rate;
  }

  @Override
  public void flush() throws ReaderException {
    try {
      // A device file cannot seek, so the waiting bytes are read rather than skipped.
      in.read(new byte[in.available()]);
    } catch (IOException e) {
      throw commException(e.toString());
    }
  }

  @Override
  public void shutdown() throws ReaderException {
    try {
      // Each stream is closed only if open got far enough to create it.
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      throw commException(e.toString());
    }
  }
}

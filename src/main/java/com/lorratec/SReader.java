/*
 * Defines the abstract reader API that concrete transports implement, together with a static
 * factory and listener fan-out. create parses the URI string, looks up a ReaderFactory by the URI
 * scheme in a shared static table and returns whatever that factory builds, or null when no
 * factory matches. Subclasses report GPIO events, tag reads and errors through the package-private
 * notify methods. Those methods call every registered ReaderListener in list order while holding
 * the list's lock.
 */
package com.lorratec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SReader class contains all high level methods for Solid-Reader.
 */
public abstract class SReader {
	public enum Region
	{
	  USPEC,
	  Chinese2,
	  US,
	  Korean,
	  EU,
	  UKraine,
	  Peru,
	  Chinese1,
	  EU3,
	  US3,
	  Taiwan
	}
	/**
	 * Keyed by URI scheme and static, so every call to create and every SReader share one table.
	 * It is filled only inside create.
	 */
	static Map<String, ReaderFactory> 
	readerFactoryDispatchTable = new HashMap<String, ReaderFactory>();
	// Listener collections
	protected List<ReaderListener> readerListeners = new Vector<ReaderListener>();
		
    // Read Listeners
    public void addReadListener(ReaderListener listener) {
        // Vector's add locks the same monitor that the notify methods synchronize on, so a
        // registration waits until any running notification finishes. Duplicates are allowed, and
        // a listener added twice is called twice.
        readerListeners.add(listener);      
    }
    public void removeReadListener(ReaderListener listener) 
    {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        readerListeners.remove(listener);
    }
    
    void notifyGpioListeners(final Gpio_Info gpioInfo)	{
        // Holding the list's lock during the loop keeps other threads from changing the list
        // mid-iteration. A callback that adds or removes a listener on the same thread still makes
        // the iterator throw ConcurrentModificationException. An exception from any listener stops
        // delivery to the listeners after it.
        synchronized (readerListeners)
        {
        	for (ReaderListener rl : readerListeners)
                rl.ReaderGPIO(gpioInfo);
         }
    }   
    /**
     * Uses the same locking and ordering as notifyGpioListeners, delivering the same TagData
     * object to each listener in turn.
     */
    void notifyReadListeners(final TagData tagData)
    {
        synchronized (readerListeners)
        {
        	for (ReaderListener rl : readerListeners)
                rl.TagReadData(tagData);
         }
    }    
    void notifyReaderExceptionListeners(final Exception e)
    {
    	synchronized (readerListeners)
        {
        	for (ReaderListener rl : readerListeners)
        		rl.ReaderException(e);
         }        
    } 
	
	/**
	 * Create a new reader with a specified URI.
	 * 
	 * @param readerUri a string containing a reader URI
	 * @return a concrete reader object
	 * @throws ReaderException
	 */			
	public static SReader create(String readerUri)
			throws ReaderException {
		// Stays null when no factory is registered for the scheme, and that null is what the
		// caller gets back.
		SReader reader = null;
		URI uri;
		try {
			uri = new URI(readerUri);
		} catch (URISyntaxException e) {
			// Only the parse message is kept; the URISyntaxException itself is not attached as a
			// cause.
			throw new ReaderException(e.getMessage());
		}
		String scheme = uri.getScheme();
		if (scheme == null)
			throw new ReaderException("Blank URI scheme");
		
		/* For Android RunTime */
		String javaRuntime = System.getProperty("java.runtime.name");
		// The "sld" factory is registered only when the runtime name equals "Android Runtime",
		// ignoring case. Each call to create replaces the earlier factory instance.
		if(javaRuntime.equalsIgnoreCase("Android Runtime")) {
			readerFactoryDispatchTable.put("sld", new SerialTransportAndroid.Factory());
		} else {
			/* For PC Java RunTime: no factories are registered */
			readerFactoryDispatchTable.isEmpty();
		}
		
		if (readerFactoryDispatchTable.containsKey(scheme)) {
			ReaderFactory factory = readerFactoryDispatchTable
					.get(scheme);
			// The factory receives the full original string, not the parsed URI.
			reader = factory.createReader(readerUri);
		}
		return reader;
	}
	
	
	public abstract void Connect()throws ReaderException;
	public abstract void ShutDown();
	public abstract void Inventry(Gen2.InventryValue value,Gen2.Select select)throws ReaderException;
	public abstract void Inventry_mix(Gen2.EmbedTagOp optype, Gen2.Select select)throws ReaderException;
	public abstract void Inventry_stop()throws ReaderException;
	public abstract byte[] ReadSingleTag(byte[] epcData,Gen2.ReadData readData,Gen2.Select select)throws ReaderException;
	public abstract void WriteMemory(byte[] epcData,Gen2.WriteData writeData,Gen2.Select select)
		throws ReaderException;
	public abstract void LockTag(Gen2.LockBank bank,int action,int accessPassword,byte[] epcData,Gen2.Select select)
		throws ReaderException;
	public abstract void KillTag(byte[] epcData,int killPassword,Gen2.Select select)
		throws ReaderException;
	public abstract void WriteEPC(Gen2.WriteData writedata)
		throws ReaderException;
	public abstract void BlockErase(Gen2.BlockErase blkErase,byte[] epcData,Gen2.Select select)
		throws ReaderException;
	public abstract TagData ReadSingleEPC()
		throws ReaderException;
	public abstract void Gpi_Listeners_start()
	 	throws ReaderException;
	public abstract void Gpi_Listeners_stop()
	 	throws ReaderException;
	public abstract void setReaderPower(int power)
		throws ReaderException;
	public abstract void setWritePower(int enable,int power)
 		throws ReaderException;
	public abstract void setRegion(Region region)
		throws ReaderException;
	public abstract void setScanTime(int time)
		throws ReaderException;
	public abstract void setAntenna(int[] antcfg)
		throws ReaderException;
	public abstract void setCheckAnt(int enable)
		throws ReaderException;
	public abstract void setHeartBeatTime(int time)
		throws ReaderException;
	public abstract void setRetryTimes(int count)
		throws ReaderException;
	public abstract void setProfile(int profile)
		throws ReaderException;
	public abstract void setDRM(boolean enable)
		throws ReaderException;
	public abstract void setReturnLoss(int value)
		throws ReaderException;
	public abstract void setTagLength(int len)
		throws ReaderException;
	public abstract void setPortReadPower(int[] power)
		throws ReaderException;
	public abstract void setGPO(int id,int high,int time)
		throws ReaderException;
	public abstract void setRate(int baudrate)
		throws ReaderException;
	public abstract void setBuzzer(int enable)
		throws ReaderException;
	public abstract void setProfileGC(Gen2.Profile profile)
		throws ReaderException;
	public abstract void setProfileEX10(Gen2.ProfileEX10 profile)
		throws ReaderException;
	public abstract ReaderInfo getReaderInfo()
		throws ReaderException;
	public abstract int getHeartBeatTime()
		throws ReaderException;
	public abstract String getSerialNO()
		throws ReaderException;
	public abstract int getReturnLoss()
		throws ReaderException;
	public abstract int getCacheTagLength()
		throws ReaderException;
	public abstract int getCacheTagNum()
		throws ReaderException;
	public abstract int getReadMode()
		throws ReaderException;
	public abstract int getWritePower()
		throws ReaderException;
	public abstract int getRetryTimes()
		throws ReaderException;
	public abstract int getProfile()
		throws ReaderException;	
	public abstract Gen2.ProfileEX10 getProfileEX10()
		throws ReaderException;	
	public abstract int[] getPortReadPower()
		throws ReaderException;	
	public abstract Gen2.Profile getProfileGC()
			throws ReaderException;
}

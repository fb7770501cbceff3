/*
 * Holds the parameters for a real-time read. Each constructor sets a different subset of fields,
 * and the getters return the fields as stored. readMode is not set by any constructor, so it stays
 * 0 unless code in this package assigns it. isTID and isFilter have no getters, so only code in
 * this package reads them.
 */
package com.lorratec;

public class RealTimeParam {

	int protocol;
	int ReadPauseTime;
	int FilterTime;
	int q;
	int session;
	boolean isTID;
	int adrTID;
	int lenTID;
	boolean isFilter;
	Gen2.Select filter;
	int readMode;
	
	/**
	 * Leaves every field at its default: zeros, false and a null filter.
	 */
	public RealTimeParam(){
		
	}
	
	public RealTimeParam(int protocol,int ReadPauseTime,int FilterTime,int q,int session){
		this.protocol=protocol;
		this.ReadPauseTime=ReadPauseTime;
		this.FilterTime=FilterTime;
		this.q=q;
		this.session=session;
		this.isTID=false;
		this.isFilter=false;
	}
	
	
	
/**
 * This form forces isFilter to false and leaves filter null.
 */
public RealTimeParam(int protocol,int ReadPauseTime,int FilterTime,int q,int session,boolean isTID,int adrTID,int lenTID){
		this.protocol=protocol;
		this.ReadPauseTime=ReadPauseTime;
		this.FilterTime=FilterTime;
		this.q=q;
		this.session=session;
		this.isTID=isTID;
		this.adrTID=adrTID;
		this.lenTID=lenTID;
		this.isFilter=false;
	}
	
	/**
	 * This form forces isTID to false, and adrTID and lenTID stay 0. isFilter and filter are
	 * stored as given, so a filter may be kept even when isFilter is false.
	 */
	public RealTimeParam(int protocol,int ReadPauseTime,int FilterTime,int q,int session,boolean isFilter,Gen2.Select filter){
		this.protocol=protocol;
		this.ReadPauseTime=ReadPauseTime;
		this.FilterTime=FilterTime;
		this.q=q;
		this.session=session;
		this.isTID=false;
		this.isFilter=isFilter;
		this.filter=filter;
	}
	
	public RealTimeParam(int protocol,int ReadPauseTime,int FilterTime,int q,int session,boolean isTID,int adrTID,int lenTID,boolean isFilter,Gen2.Select filter){
		this.protocol=protocol;
		this.ReadPauseTime=ReadPauseTime;
		this.FilterTime=FilterTime;
		this.q=q;
		this.session=session;
		this.isTID=isTID;
		this.adrTID=adrTID;
		this.lenTID=lenTID;
		this.isFilter=isFilter;
		this.filter=filter;
	}
	
	/**
	 * Returns null for any object built with a constructor that takes no filter.
	 */
	public Gen2.Select getFilter(){
		return filter;
	}
	
	public int getReadMode() {
		return readMode;
	}
	
	public int getProtocol() {
		return protocol;
	}
	
	public int getReadPauseTime() {
		return ReadPauseTime;
	}
	
	public int getFilterTime() {
		return FilterTime;
	}
	
	public int getQ() {
		return q;
	}
	
	public int getSession() {
		return session;
	}
	
	public int getAdrTid() {
		return adrTID;
	}
	
	public int getLenTid() {
		return lenTID;
	}
	
}

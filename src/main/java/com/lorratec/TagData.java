/*
 * Holds one tag report (antenna, read count, length, raw RSSI and EPC bytes) plus optional memory
 * data, with accessors that format or convert the stored values.
 */
package com.lorratec;

/**
 * Tag data.
 */
public class TagData {
  byte[] epc = null;
  int ant;
  int num;
  int len;
  int rssi;
  byte[] data;
  public TagData(){}
  public TagData(int ant,int rcnt, int len, int rssi,byte[] epc){
	  this.ant = ant;		 //antenna
	  this.num = rcnt;  //read times
	  this.len = len;
	  this.rssi = rssi;
	  this.epc = epc;
  }
  
  /**
   * Overwrites the same fields as the five-argument constructor so one instance can be reused;
   * data keeps its earlier value.
   */
  public void setTagEPC(int ant,int rcnt, int len, int rssi,byte[] epc){
	  this.ant = ant;		 //antenna
	  this.num = rcnt;  //read times
	  this.len = len;
	  this.rssi = rssi;
	  this.epc = epc;
  }
  public void setTagData(byte[] data){
	  this.data = data;
  }
  public String epcString() {
	  // Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF". Masking with
	  // 0xFF maps signed bytes to 0–255 first, and epc must be non-null.
	  StringBuilder sb = new StringBuilder(this.epc.length * 2);        
	  for (int i = 0; i < this.epc.length; i++) {          
		  sb.append(String.format("%02X", this.epc[i] & 0xFF));
	  }        
	  return new String(sb);
  }
  
  public byte[] epcBytes()
  {
    // Returns a copy, unlike getData, which hands out the stored array itself.
    return this.epc.clone();
  }
  
  public int getAnt(){
	  return this.ant;
  }
  public int getNum(){
	  return this.num;
  }
  public int getRssi(){
	  // The stored value is offset by 129, so a raw 60 reads back as -69.
	  return this.rssi - 129;
  }
  public byte[] getData(){
	  return this.data;
  }
}

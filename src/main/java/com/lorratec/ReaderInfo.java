/*
 * Holds reader settings in package-private fields with no setters, so only code in this package
 * fills them. The getters return them unchanged. The two region methods decode the top two bits
 * (mask 0xc0) of maxFre and minFre together. These pairs match those in
 * ReaderRegion.getRegionMaxFre and getRegionMinFre; for instance, EU gives 0x40 and 0x00.
 */
package com.lorratec;

public class ReaderInfo {
	int versionH;
	int versionL;
	int type;
	int tr_type;
	int maxFre;
	int minFre;
	int power;
	int scanTime;
	int ant;
	int reserved;
	int antH;
	int checkAnt;
	
	
	public int getVersionH() {
		return versionH;
	}
	
	public int Type() {
		return type;
	}
	
	public int getVersionL() {
		return versionL;
	}
	
	public int getPower() {
		return power;
	}
	
	public int getScanTime() {
		return scanTime;
	}
	
	public int getCheckAnt() {
		return checkAnt;
	}
	
	public int getAnt() {
		return ant;
	}
	
	public int getAntH() {
		return  antH;
	}
	
	public int getmaxFre() {
		return maxFre;
	}
	
	public int getminFre() {
		return minFre;
	}
	
	/**
	 * Returns 1 to 10 for a known pair of top bits and 0 for any other pair. For example, maxFre
	 * 0x4E and minFre 0x83 mask to 0x40 and 0x80, which gives 5. A pair such as 0x00/0x00 gives 0.
	 */
	public int getCurrentRegion() {
		
		int region = 0;
		
		if((maxFre & 0xc0) == 0x00) {				//0x00  0x40 0x80 0xc0
			
			// The cast to byte turns 0x80 into -128 and 0xc0 into -64. That is why the case labels
			// for those values are cast as well, while 0x00 and 0x40 fit unchanged.
			switch((byte)(minFre& 0xc0)) {			//00 01 02 03
			
			case 0x40:
				region = 1;
				break;
				
			case (byte)0x80:
				region = 2;
				break;
				
			case (byte)0xc0:
				region = 3;
				break;
			}
			
		} else if(0x40 == (maxFre & 0xc0)) {						// 04 05 06
			
			switch((byte)(minFre& 0xc0)) {			
			case 0x00:
				region = 4;
				break;
				
			case (byte)0x80:
				region = 5;
				break;
				
			case (byte)0xc0:
				region = 6;
				break;
			}
			
		} else if(0x80 == (maxFre & 0xc0)) {
			
			switch((byte)(minFre& 0xc0)) {	
			case 0x00:
				region = 7;
				break;
				
			case  0x40:
				region = 8;
				break;
				
			case (byte)0x80:
				region = 10;
				break;
			}
		} else if(0xc0 == (maxFre & 0xc0)) {
			
			switch((byte)(minFre& 0xc0)) {	
			case 0x00:
				region = 9;
				break;
			}
		}
		
		return region;
	}
	
	/**
	 * Uses the same decoding as getCurrentRegion and returns the name instead of the number. For
	 * example, 0xc0/0x00 gives "US 3", which matches region 9. Any unmatched pair returns null.
	 */
	public String getCurrentRegionString() {
		
		String region = null;
		
		if((maxFre & 0xc0) == 0x00) {				//0x00  0x40 0x80 0xc0
			
			switch((byte)(minFre& 0xc0)) {			//00 01 02 03
			
			case 0x40:
				region = "China 2" ;
				break;
				
			case (byte)0x80:
				region = "US";
				break;
				
			case (byte)0xc0:
				region = "Korean";
				break;
			}
			
		} else if(0x40 == (maxFre & 0xc0)) {						// 04 05 06
			
			switch((byte)(minFre& 0xc0)) {			
			case 0x00:
				region = "EU";
				break;
				
			case (byte)0x80:
				region = "UKraine";
				break;
				
			case (byte)0xc0:
				region = "Peru";
				break;
			}
			
		} else if(0x80 == (maxFre & 0xc0)) {
			
			switch((byte)(minFre& 0xc0)) {	
			case 0x00:
				region = "China 1";
				break;
				
			case  0x40:
				region = "EU3";
				break;
				
			case (byte)0x80:
				region = "Taiwan";
				break;
			}
		} else if(0xc0 == (maxFre & 0xc0)) {
			
			switch((byte)(minFre& 0xc0)) {	
			case 0x00:
				region = "US 3";
				break;
			}
		}
		
		return region;	
	}
}

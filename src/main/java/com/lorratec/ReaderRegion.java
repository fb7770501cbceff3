package com.lorratec;

public class ReaderRegion {

	static int getRegion(SReader.Region region) {
		int re = 0;
		switch(region) {
		case Chinese2 : re = 0x13; break;
		case US : re = 0x31; break;
		case Korean : re = 0x1F; break;
		case EU : re = 0x0E; break;
		case UKraine : re = 0x06; break;
		case Peru : re = 0x0B; break;
		case Chinese1 : re = 0x13; break;
		case EU3 : re = 0x03; break;
		case US3 : re = 0x34; break;
		case Taiwan : re = 0x0B; break;
		}
		
		return re;
	}
	
	/**
	 * The value returned here holds the region's top two bits. For example, EU gives 64 (0x40).
	 */
	static int getRegionMaxFre(SReader.Region region) {
		int maxFre = 0;
		switch(region) {
		case Chinese2 : maxFre = 0; break;
		case US : maxFre = 0; break;
		case Korean : maxFre = 0; break;
		case EU : maxFre = 64; break;
		case UKraine : maxFre = 64; break;
		case Peru : maxFre = 64; break;
		case Chinese1 : maxFre = 128; break;
		case EU3 : maxFre = 128; break;
		case US3 : maxFre = 192; break;
		case Taiwan : maxFre = 128; break;
		}
		
		return maxFre;
	}
	
	/**
	 * EU, Chinese1 and US3 give 0 here, so only the value paired with it from getRegionMaxFre
	 * tells them apart.
	 */
	static int getRegionMinFre(SReader.Region region) {
		int minFre = 0;
		switch(region) {
		case Chinese2 : minFre = 64; break;
		case US : minFre = 128; break;
		case Korean : minFre = 192; break;
		case EU : minFre = 0; break;
		case UKraine : minFre = 128; break;
		case Peru : minFre = 192; break;
		case Chinese1 : minFre = 0; break;
		case EU3 : minFre = 64; break;
		case US3 : minFre = 0; break;
		case Taiwan : minFre = 128; break;
		}
		
		return minFre;
	}
	
	
}

package com.lorratec;

public class ReaderRegion {

	// all lookups are keyed by the Region ordinal
	static int getRegion(SReader.Region region) {
		int value = region.ordinal();
		int re = 0;
		switch(value) {
		case 1 : re = 0x13; break;
		case 2 : re = 0x31; break;
		case 3 : re = 0x1F; break;
		case 4 : re = 0x0E; break;
		case 5 : re = 0x06; break;
		case 6 : re = 0x0B; break;
		case 7 : re = 0x13; break;
		case 8 : re = 0x03; break;
		case 9 : re = 0x34; break;
		case 10 : re = 0x0B; break;
		}
		
		return re;
	}
	
	/**
	 * The value returned here holds the region's top two bits. For example, ordinal 4 gives 64
	 * (0x40).
	 */
	static int getRegionMaxFre(SReader.Region region) {
		int value = region.ordinal();
		int maxFre = 0;
		switch(value) {
		case 1 : maxFre = 0; break;
		case 2 : maxFre = 0; break;
		case 3 : maxFre = 0; break;
		case 4 : maxFre = 64; break;
		case 5 : maxFre = 64; break;
		case 6 : maxFre = 64; break;
		case 7 : maxFre = 128; break;
		case 8 : maxFre = 128; break;
		case 9 : maxFre = 192; break;
		case 10 : maxFre = 128; break;
		}
		
		return maxFre;
	}
	
	/**
	 * Ordinals 4, 7 and 9 give 0 here, so only the value paired with it from getRegionMaxFre
	 * tells them apart.
	 */
	static int getRegionMinFre(SReader.Region region) {
		int value = region.ordinal();
		int minFre = 0;
		switch(value) {
		case 1 : minFre = 64; break;
		case 2 : minFre = 128; break;
		case 3 : minFre = 192; break;
		case 4 : minFre = 0; break;
		case 5 : minFre = 128; break;
		case 6 : minFre = 192; break;
		case 7 : minFre = 0; break;
		case 8 : minFre = 64; break;
		case 9 : minFre = 0; break;
		case 10 : minFre = 128; break;
		}
		
		return minFre;
	}
	
	
}

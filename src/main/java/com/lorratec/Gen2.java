/*
 * Defines Gen2 protocol enums and parameter holders for tag operations. Each enum stores a numeric
 * code in rep, and a static lookup turns a code back into a constant. Any unlisted code makes the
 * lookup throw IllegalArgumentException. The nested classes only carry public fields that their
 * constructors fill in. Select is the only one that checks its input, rejecting the RESERVED bank,
 * and it is also the only one that copies the array it is given.
 */
package com.lorratec;

public class Gen2 {
	
	public static enum Bank {
		RESERVED(0), 
		EPC(1), 
		TID(2), 
		USER(3)
		;
		/**
		 * Numeric code of the bank. getBank is its inverse: getBank(2) returns TID, and any value
		 * outside 0–3 throws.
		 */
		int rep;
		Bank(int rep) { this.rep = rep; }
		
		public static Bank getBank(int v) {
			switch(v) {
			case 0: return RESERVED;
			case 1: return EPC;
			case 2: return TID;
			case 3: return USER;
			}
			throw new IllegalArgumentException("Invalid Gen2 bank");
		}
	}

	
	public static enum LockBank {
		KILL_LOCK(0), 
		ACCESS_LOCK(1), 
		EPC_LOCK(2), 
		TID_LOCK(3), 
		USER_LOCK(4)
		;
		/**
		 * Numeric code of the lock target. getBank maps 0–4 back to a constant, and any other
		 * value, such as 5, throws.
		 */
		int rep;
		LockBank(int rep) { this.rep = rep; }
		
		public static LockBank getBank(int v) {
			switch(v) {
			case 0: return KILL_LOCK;
			case 1: return ACCESS_LOCK;
			case 2: return EPC_LOCK;
			case 3: return TID_LOCK;
			case 4: return USER_LOCK;
			}
			throw new IllegalArgumentException("Invalid Gen2 bank");
		}
	}	

	public static enum Profile {
		TARI_125US_FM0_160KHZ(0), 
		TARI_125US_M8_160KHZ(1), 
		TARI_125US_FM0_250KHZ(2), 
		TARI_625US_M4_320KHZ(3), 
		TARI_125US_M4_160KHZ(4);
		
		/**
		 * Profile codes run from 0 to 4 in declaration order, so getProfile(3) returns
		 * TARI_625US_M4_320KHZ.
		 */
		int rep;
		Profile(int rep) { this.rep = rep; }
		
		public static Profile getProfile(int v) {
			switch(v) {
			case 0: return TARI_125US_FM0_160KHZ;
			case 1: return TARI_125US_M8_160KHZ;
			case 2: return TARI_125US_FM0_250KHZ;
			case 3: return TARI_625US_M4_320KHZ;
			case 4: return TARI_125US_M4_160KHZ;
			}
			throw new IllegalArgumentException("Invalid Gen2 bank");
		}
	}
	
	public static enum ProfileEX10 {
		TARI_75US_FM0_640KHZ(11), 
		TARI_75US_M2_640KHZ(1), 
		TARI_75US_M4_640KHZ(15), 
		TARI_15US_M2_320KHZ(12), 
		TARI_20US_M2_320KHZ(3), 
		TARI_20US_M4_320KHZ(5), 
		TARI_20US_M4_250KHZ(7), 
		TARI_20US_M8_160KHZ(13);
		
		/**
		 * These codes are neither contiguous nor in declaration order. getProfileEX10 switches on
		 * the code itself, so 11 gives TARI_75US_FM0_640KHZ, while an unlisted value such as 2
		 * throws.
		 */
		int rep;
		ProfileEX10(int rep) { this.rep = rep; }
		
		public static ProfileEX10 getProfileEX10(int v) {
			switch(v) {
			case 1: return TARI_75US_M2_640KHZ;
			case 3: return TARI_20US_M2_320KHZ;
			case 5: return TARI_20US_M4_320KHZ;
			case 7: return TARI_20US_M4_250KHZ;
			case 11: return TARI_75US_FM0_640KHZ;
			case 12: return TARI_15US_M2_320KHZ;
			case 13: return TARI_20US_M8_160KHZ;
			case 15: return TARI_75US_M4_640KHZ;
			}
			throw new IllegalArgumentException("Invalid Gen2 bank");
		}
	}

	

	public static class Select implements TagFilter {
		public Bank bank;
		public int maskAdr;
		public int maskLen;
		public byte[] MaskData;
		/**
		 * RESERVED is refused before any field is set. maskData is cloned so that later changes in
		 * the caller's array do not alter the mask, and a null mask stays null.
		 */
		public Select(Bank bank, int maskAdr, int maskLen, byte[] maskData) {
			if (bank == Bank.RESERVED)
				throw new IllegalArgumentException(
						"Gen2 Select may not operate on reserved memory bank");
			this.bank = bank;
			this.maskAdr = maskAdr;
			this.maskLen = maskLen;
			MaskData = maskData == null ? null : maskData.clone();
		}
		public boolean matches(TagData t) {
			return false;
		}
	}

	public static class ReadData extends TagOp{
		public Bank bank;
		public int wordPtr;
		public int len;
		public ReadData(Bank bank, int wordPtr, int len){
			this.bank = bank;
			this.wordPtr = wordPtr;
			this.len = len;
		}
	}
	
	public static class WriteData extends TagOp{
		
		public Bank bank;
		public int WordPtr;
		public int WordLen;
		public byte[] data;
		public int accessPassword;
		/**
		 * data is stored by reference, so later changes to the caller's array show through this
		 * object.
		 */
		public WriteData(Bank bank, int wordPtr, int len,byte[] data,int accessPassword){
			this.bank=bank;
			WordPtr=wordPtr;
			WordLen=len;
			this.data=data;
			this.accessPassword=accessPassword;
		}
		
		/**
		 * This form leaves bank null and WordPtr at 0.
		 */
		public WriteData(int len,byte[] data,int accessPassword){
			WordLen=len;
			this.data=data;
			this.accessPassword=accessPassword;
		}
		
	}
	
	public static class BlockErase{
		public Bank bank;
		public int wordPtr;
		public int len;
		public int accessPassword;
		public BlockErase(Bank bank, int wordPtr, int len, int accessPassword){
			this.bank=bank;
			this.wordPtr=wordPtr;
			this.len=len;
			this.accessPassword=accessPassword;
		}
	}
	
	public static class InventryValue{
		public boolean isTID;
		public int adrTID;
		public int lenTID;
		public boolean isTarget;
		public int target;
		public int ant;
		public int scanTime;
		public int q;
		public int session;
		public InventryValue(boolean isTID,int adrTID,int lenTID,boolean isTarget,int target,int ant,int scantime,int q,int session){
			this.isTID=isTID;
			this.adrTID=adrTID;
			this.lenTID=lenTID;
			this.isTarget=isTarget;
			this.target=target;
			this.ant=ant;
			this.scanTime=scantime;
			this.q=q;
			this.session=session;
		}
		
		/**
		 * Only q and session are set here. The TID and target fields keep their defaults of 0.
		 */
		public InventryValue(int q,int session){
			this.isTID=false;
			this.isTarget=false;

			this.q=q;
			this.session=session;
		}
		
		
		/**
		 * The isTID argument is not read: this form always sets isTID to true and isTarget to
		 * false.
		 */
		public InventryValue(boolean isTID ,int adrTID,int lenTID, int q, int session){
			this.isTID=true;
			this.adrTID=adrTID;
			this.lenTID=lenTID;
			this.isTarget=false;
			this.q=q;
			this.session=session;
		}
		
		/**
		 * The isTarget argument is not read: this form always sets isTarget to true and isTID to
		 * false.
		 */
		public InventryValue(boolean isTarget,int target,int ant,int scantime,int q,int session){
			this.isTID=false;
			this.isTarget=true;
			this.target=target;
			this.ant=ant;
			this.scanTime=scantime;
			this.q=q;
			this.session=session;
		}
	}
	
	//Gen2 combined inventory and tag read
	public static class EmbedTagOp {
		public int q;
		public int session;
		public Bank bank;
		public int ReadAdr;
		public int ReadLen;
		public int PassWord;
		/**
		 * This field is a boxed Boolean. The first constructor sets it to false, and the second
		 * stores whatever is passed, including null.
		 */
		public Boolean isTarget;
		public int Target;
		public int ant;
		public int ScanTime;
	
		
		/**
		 * Target, ant and ScanTime keep their default of 0 in this form.
		 */
		public EmbedTagOp(int q,int session,Bank bank,int ReadAdr,int ReadLen,int PassWord){
			this.q=q;
			this.session=session;
			this.bank=bank;
			this.ReadAdr=ReadAdr;
			this.ReadLen=ReadLen;
			this.PassWord=PassWord;
			this.isTarget=false;
		}
		
		public EmbedTagOp(int q,int session,Bank bank,int ReadAdr,int ReadLen,int PassWord,Boolean isTarget,int target,int ant,int ScanTime){
			this.q=q;
			this.session=session;
			this.bank=bank;
			this.ReadAdr=ReadAdr;
			this.ReadLen=ReadLen;
			this.PassWord=PassWord;
			this.isTarget=isTarget;	
			this.Target=target;
			this.ant=ant;
			this.ScanTime=ScanTime;
		}
	}
}

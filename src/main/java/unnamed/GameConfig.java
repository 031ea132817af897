/*
 * Loads static game settings from two bundled resources, each stored as a 4-byte length followed
 * by that many bytes XORed with a repeating text key. loadConfig reads /cfg.bin field by field in
 * a fixed order and skips unused fields by reading and discarding them; it then calls loadExData
 * for /exdata.bin. The reads are strictly sequential, so adding, removing or reordering one shifts
 * every later field. loadExData runs last and overwrites the four flags set from the first file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
    public static String[] itemNames;
    public static int[] itemPages;
    public static int[] itemActions;
    
    public static String helpText;
    public static String author;
    
    public static boolean flagThree;
    public static boolean flagTwo;
    public static boolean flagZero;
	public static boolean flagOne;
	
    public static String version;
	public static short[][] skillTables;
	public static String[] heroNames;
	public static int[][] growthTables;
	public static int[] indices;
	public static String[] texts;
	public static String[] hints;
	public static boolean enabled;
	public static int startStage;
	public static String aboutText;
	public static int[] itemFrames;
	public static byte[] extraBytes;
	public static byte[] flagBytes;
	public static boolean[] flags;

    public static void loadConfig() throws Exception {
    	byte[] encKey = "ChanKuoHeros".getBytes();
		// Utils.openResource leaves the opened stream in Utils.dataStream, which is read and then
		// closed here before decoding.
		Utils.openResource("/cfg.bin", -1);		
    	int dataLen = Utils.dataStream.readInt();
		byte[] data = new byte[dataLen];
		Utils.dataStream.readFully(data);
		Utils.dataStream.close();			
		// XOR with the same key undoes itself, so one routine serves for both directions.
		xorWithKey(data,encKey);	
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));		
		dis.readUTF();
		dis.readUTF();
		dis.readInt();
		dis.readBoolean();
		enabled=dis.readBoolean();
		startStage=dis.readInt();
		version=dis.readUTF();
		dis.readUTF();
		dis.readUTF();
		flagThree=dis.readBoolean();
		flagTwo=dis.readBoolean();
		flagZero=dis.readBoolean();
		dis.readBoolean();
		dis.readUTF();
		dis.readBoolean();
		dis.readInt();
		dis.readInt();
		dis.readInt();
		int hintCount=dis.readInt();
		// When hintCount is zero or less, hints is not reassigned and keeps whatever it held
		// before. texts below works the same way.
		if(hintCount>0){
			hints=new String[hintCount];
			for (int i=0;i<hints.length;i++){			
				hints[i]=dis.readUTF();			
			}
		}
		int itemCount=dis.readInt();
		itemNames=new String[itemCount];
		itemPages=new int[itemCount];
		itemActions=new int[itemCount];
		for (int i=0;i<itemNames.length;i++){			
			itemNames[i]=dis.readUTF();
			itemPages[i]=dis.readInt();
			itemActions[i]=dis.readInt();
		}
		helpText=dis.readUTF();
		author=dis.readUTF();
		
		int textCount=dis.readInt();
		if(textCount>0){
			texts=new String[textCount];
			for (int i=0;i<texts.length;i++){
				texts[i]=dis.readUTF();
			}
		}
		int heroCount=dis.readInt();
		// Slot 0 of skillTables and heroNames stays null, so ids start at 1; heroCount 3 fills slots
		// 1 to 3.
		skillTables=new short[heroCount+1][];
		for (int i=1;i<skillTables.length;i++){	
			int entryCount=dis.readInt();
			short[] skillTable=new short[entryCount];	
			for(int j=0;j<skillTable.length;j++){
				skillTable[j]=dis.readShort();
			}
			skillTables[i]=skillTable;
		}
		
		
		int nameCount=dis.readInt();
		// heroNames uses its own count, read separately from heroCount, so the two arrays can
		// differ in length.
		heroNames=new String[nameCount+1];
		for (int i=1;i<heroNames.length;i++){		
			heroNames[i]=dis.readUTF();
		}
		
		int tableCount=dis.readInt();
		// Unlike the hero arrays, growthTables is indexed from 0.
		growthTables=new int[tableCount][];
		for(int i=0;i<growthTables.length;i++){
			int valueCount=dis.readInt();
			int[] table=new int[valueCount];
			for(int j=0;j<table.length;j++){
				table[j]=(dis.readInt());
			}
			growthTables[i]=table;
		}
		
		indices=new int[dis.readInt()];
		for(int i=0;i<indices.length;i++){
			indices[i]=dis.readInt();
		}
		dis.close();		
		loadExData();
    }
	
	private static void loadExData()throws Exception{
    	byte[] encKey = "ChanKuoHeros".getBytes();
		Utils.openResource("/exdata.bin", -1);		
    	int dataLen = Utils.dataStream.readInt();
		byte[] data = new byte[dataLen];
		Utils.dataStream.readFully(data);
		Utils.dataStream.close();			
		xorWithKey(data,encKey);	
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		aboutText=dis.readUTF();
		// These lengths come from readByte, which is signed, so each must be between 0 and 127 in
		// the file.
		itemFrames = new int[dis.readByte()];	
		for(int i=0;i<itemFrames.length;i++){
			itemFrames[i]=dis.readUnsignedByte();
		}
		// One byte between the frame list and extraBytes is read and discarded so the following
		// reads line up.
		dis.readUnsignedByte();
		extraBytes=new byte[dis.readByte()];
		for(int i=0;i<extraBytes.length;i++){
			extraBytes[i]=dis.readByte();
		}
		flags=new boolean[dis.readByte()];
		flagBytes=new byte[flags.length];
		// Each flag entry is a byte followed by a boolean, kept in parallel arrays at the same
		// index.
		for(int i=0;i<flags.length;i++){
			flagBytes[i]=dis.readByte();
			flags[i]=dis.readBoolean();
		}
		// The flags array needs at least four entries, and its values replace the flags read from
		// cfg.bin.
		flagThree=flags[3];
		flagZero=flags[0];
		flagTwo=flags[2];
		flagOne=flags[1];
    }
	
	/**
	 * The key index wraps back to 0 after the key's last byte, so with a 12-byte key, data byte 12
	 * is XORed with key byte 0.
	 */
	private static void xorWithKey(byte[] data,byte[] key){
    	int length=data.length;
		int keyLen=key.length;
		int keyPos=0;
		for(int i=0;i<length;i++){
			data[i]^=key[keyPos];
			if(++keyPos==keyLen){
				keyPos=0;
			}
		}
    }
}

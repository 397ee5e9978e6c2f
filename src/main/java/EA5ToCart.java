/*
 * Builds a 32 KB, four-bank cartridge image from a chain of E/A#5 program files. run takes the
 * first file from the command line or a chooser, reads it and its numbered successors, strips any
 * TIFILES header, checks the flag word, and hands the list to convert. convert loads every file
 * into a 64 KB memory image and finds the spans of the 8K-16K and 40K-64K areas. It stamps the
 * header into each bank and packs both areas into the banks through writeCopyData and writeArea.
 * The image is written next to the input file.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class EA5ToCart implements Runnable {
	private static final String APPLICATION_NAME = "E/A#5 to Cart";
	
	/**
	 * The image is N_BANKS banks of BANK_SIZE bytes each, so 4 * 8192 = 32768.
	 */
	private static final int ROM_SIZE = 32768;
	private static final int BANK_SIZE = 8192;
	private static final int N_BANKS = 4;
	/**
	 * After a bank boundary, writeArea skips this many bytes so each later bank keeps its first 60
	 * header bytes.
	 */
	private static final int BANK_OFFSET = 60;
	/**
	 * Packed data in bank 0 starts right after the full header, which has 274 entries.
	 */
	private static final int BANK_OFFSET_1ST = 274;
	
	/**
	 * The name length byte sits at bank offset 16, and up to 20 name characters follow from offset
	 * 17.
	 */
	private static final int HEADER_NAME_LEN_OFFSET = 2 + 14;
	private static final int HEADER_NAME_OFFSET = HEADER_NAME_LEN_OFFSET + 1;

	/**
	 * Offset of the first 8-byte copy record. The second record, for the upper area, follows at
	 * 46.
	 */
	private static final int HEADER_DATA_OFFSET = 38;
	/**
	 * Offset 54 in bank 0 gets the big-endian entry address.
	 */
	private static final int HEADER_START_ADDRESS_OFFSET = BANK_OFFSET - 6;
	
	/**
	 * Copied to the start of every bank before any data is packed. Later banks then have every
	 * byte from offset 60 on overwritten by packed data.
	 */
	private static final int[] HEADER = new int[] {
		0xAA, 0x01, 0x01, 0x00, 0x00, 0x00, 0x60, 0x0C, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x60, 0x38, 
		0x14, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, // name length
		0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, // name 20 chars
		0x58, 0x58, 0x58, 0x58, 0x58, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0xA0, 0x00, 0xA0, 0x00, 
		0x07, 0x20, 0x60, 0x00, 0x03, 0x00, 0x00, 0x00, 
		0x02, 0xE0, 0x83, 0x00, 0x02, 0x00, 0x12, 0x34, 

		0xC8, 0x00, 0xA0, 0x00, 0x80, 0x20, 0xA0, 0x00, 
		0x16, 0x32, 0x02, 0x00, 0x83, 0x20, 0x02, 0x01, 
		0x60, 0x7A, 0x02, 0x02, 0x00, 0x3C, 0xCC, 0x31, 
		0x06, 0x42, 0x16, 0xFD, 0x02, 0x0C, 0x60, 0x26, 

		0x06, 0xA0, 0x83, 0x20, 0x02, 0x2C, 0x00, 0x08, 
		0x06, 0xA0, 0x83, 0x20, 0xC0, 0x20, 0x60, 0x36, 
		0x04, 0x50, 0xC0, 0xEC, 0x00, 0x00, 0x13, 0x18, 
		0x02, 0x00, 0x60, 0x00, 0xA0, 0x2C, 0x00, 0x02, 

		0xC1, 0x2C, 0x00, 0x04, 0x02, 0x02, 0x20, 0x00, 
		0x60, 0xAC, 0x00, 0x02, 0xC0, 0x6C, 0x00, 0x06, 
		0xC4, 0xD3, 0xDC, 0x70, 0x06, 0x04, 0x13, 0x08, 
		0x06, 0x02, 0x16, 0xFB, 0x05, 0xC3, 0x02, 0x02, 

		0x1F, 0xC4, 0x02, 0x00, 0x60, 0x3C, 0x10, 0xF4, 
		0x07, 0x20, 0x60, 0x00, 0x04, 0x5B, 0x02, 0x00, 
		0x41, 0x60, 0x06, 0xC0, 0xD8, 0x00, 0x8C, 0x02, 
		0x06, 0xC0, 0xD8, 0x00, 0x8C, 0x02, 0x02, 0x01,

		0x60, 0xF2, 0x02, 0x02, 0x00, 0x20, 0xD8, 0x31, 
		0x8C, 0x00, 0x06, 0x02, 0x16, 0xFC, 0x04, 0xC0, 
		0x02, 0x0C, 0x00, 0x24, 0x30, 0xC0, 0x02, 0x0C, 
		0x00, 0x06, 0x36, 0x00, 0x02, 0x40, 0x11, 0x00,

		0x16, 0xF6, 0x04, 0xE0, 0x83, 0xC4, 0x04, 0x20, 
		0x00, 0x00, 0x20, 0x33, 0x32, 0x4B, 0x20, 0x4D, 
		0x45, 0x4D, 0x4F, 0x52, 0x59, 0x20, 0x45, 0x58, 
		0x50, 0x41, 0x4E, 0x53, 0x49, 0x4F, 0x4E, 0x20, 

		0x52, 0x45, 0x51, 0x55, 0x49, 0x52, 0x45, 0x44, 
		0x2E, 0x20
	};
	
	private final String filePath;
	private final String cartName;
	
	public static void main(final String[] args) {
        // The first argument is the input path and the second is the cartridge name. Either may be
        // absent, and both become null.
        SwingUtilities.invokeLater(new EA5ToCart(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null));
    }

    public EA5ToCart(String filePath, String cartName) {
        this.filePath = filePath;
        this.cartName = cartName;
    }

    @Override
    public void run() {
        System.out.println(APPLICATION_NAME);
        System.out.println("File path: '" + (filePath != null ? filePath : "") + "'");
        System.out.println("Cart name: '" + (cartName != null ? cartName : "") + "'");
        try {
        	File baseFile = null;
        	// With no path given, the dialog is used. If the dialog is cancelled, baseFile stays
        	// null and nothing is written.
        	if (filePath == null) {
	        	final JFileChooser fileChooser = new JFileChooser();
	            fileChooser.setMultiSelectionEnabled(false);
	            fileChooser.setCurrentDirectory(new File("."));
	            if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	            	baseFile = fileChooser.getSelectedFile();
	            }
        	}
        	else {
        		// A relative path given as an argument is resolved against the current directory,
        		// an absolute one is taken as it is.
        		baseFile = new File(filePath).getAbsoluteFile();
        	}
            if (baseFile != null) {
            	// A name typed into the chooser may not exist either.
            	if (!baseFile.exists()) {
            		throw new Exception("File does not exist: " + baseFile.getPath());
            	}
            	ArrayList<byte[]> files = new ArrayList<byte[]>();
            	String dir = baseFile.getParent();
            	String fileName = baseFile.getName();
	            // The last character is the sequence counter. For GAME1 the files tried are GAME1,
	            // GAME2 and onward, stopping at the first that is missing. The first always
	            // exists, so the list is never empty.
	            String baseName = fileName.length() > 1 ? fileName.substring(0, fileName.length() - 1) : "";
	            char lastChar = fileName.charAt(fileName.length() - 1);
	            File file = new File(dir + "/" + baseName + lastChar);
	            while (file.exists()) {
	            	byte[] fileBuffer = new byte[ROM_SIZE];
	            	FileInputStream fis = new FileInputStream(file);
	            	// A single read of at most 32768 bytes is taken. The value -1 from an empty
	            	// file becomes 0, which then fails the E/A#5 check.
	            	int len = Math.max(fis.read(fileBuffer), 0);
	            	fis.close();
	            	int start = 0;
	            	if (len > 128) {
	            		// check for a TIFILES header
	            		if (fileBuffer[0] == 7 && fileBuffer[1] == 84 && fileBuffer[2] == 73 && 
	            			fileBuffer[3] == 70 && fileBuffer[4] == 73 && fileBuffer[5] == 76 && 
	            			fileBuffer[6] == 69 && fileBuffer[7] == 83) {
	            			// skip the 128 byte header
	            			start = 128;
	            			len -= 128;
	            		}
	            	}
	            	byte[] fileBytes = new byte[len];
	            	System.arraycopy(fileBuffer, start, fileBytes, 0, len);
	            	// The flag word must be 0x0000 or 0xFFFF and the file must hold more than the
	            	// 6 header bytes. Any other file aborts the whole conversion.
	            	if (len > 6 && ((fileBytes[0] == 0 && fileBytes[1] == 0) || (fileBytes[0] == (byte) 0xFF && fileBytes[1] == (byte) 0xFF))) {
	            		files.add(fileBytes);
	            	}
	            	else {
	            		throw new Exception("File '" + file.getName() + "' is not an E/A#5 file");
	            	}
	            	file = new File(dir + "/" + baseName + ++lastChar);
	            }
	            // convert to cart data
	            byte[] rom = convert(files, cartName != null ? cartName : fileName);
	            // Example: the input GAME1 produces GAME18.bin in the same directory.
	            File outputFile = new File(dir, fileName + "8.bin");
	            FileOutputStream fos = new FileOutputStream(outputFile);
	            fos.write(rom);
	            fos.close();
	            System.out.println("Output file written to: " + outputFile.getPath());
            }
        } catch (Exception e) {
        	// Errors go to a dialog in interactive use and to stderr otherwise. In both cases the
        	// process then exits with status 1.
        	if (filePath == null) {
        		JOptionPane.showMessageDialog(null, e.getMessage(), APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
        	}
        	else {
        		System.err.println(e.getMessage());
        	}
        	System.exit(1);
        }
    }
    
    /**
     * Returns the ROM image. Packed data and copy records go through rom offsets that cross bank
     * boundaries via writeArea.
     */
    private byte[] convert(ArrayList<byte[]> files, String cartName) {
    	byte[] rom = new byte[ROM_SIZE];
    	// Files are laid out here at their load addresses, so gaps inside an area are copied as
    	// zeros.
    	byte[] ram = new byte[65536];

    	// derive min and max of each area
    	int startAddress = 0;
    	int lowerStart = 0;
    	int lowerEnd = 0;
    	int upperStart = 0;
    	int upperEnd = 0;
    	for (int i = 0; i < files.size(); i++) {
    		byte[] file = files.get(i);
    		// Bytes 2-3 hold the big-endian file length with the 6 header bytes, so the padding of
    		// a TIFILES sector is left out; bytes 4-5 hold the load address; the data follows.
    		int start = ((file[4] & 0xFF) << 8) + (file[5] & 0xFF);
    		// Example: bytes 0x20 0x00 give 8192 - 6 = 8186 data bytes.
    		int length = ((file[2] & 0xFF) << 8) + (file[3] & 0xFF) - 6;
    		System.out.println("File: " + i + ", Start: " + start + ", Length: " + length);
    		System.arraycopy(file, 6, ram, start, length);
    		// The entry address is the load address of the first file.
    		if (i == 0) {
    			startAddress = start;
    		}
    		// A file counts toward an area by its load address alone. Zero means unset, which
    		// works because neither range includes 0. Files outside both ranges are loaded but
    		// never copied.
    		if (start >= 8 * 1024 && start < 16 * 1024) {
    			if (lowerStart == 0 || start < lowerStart) {
    				lowerStart = start;
    			}
    			if (lowerEnd == 0 || start + length - 1 > lowerEnd) {
    				lowerEnd = start + length - 1;
    			}
    		}
    		if (start >= 40 * 1024 && start < 64 * 1024) {
    			if (upperStart == 0 || start < upperStart) {
    				upperStart = start;
    			}
    			if (upperEnd == 0 || start + length - 1 > upperEnd) {
    				upperEnd = start + length - 1;
    			}
    		}
    	}
		System.out.println("Lower start: " + lowerStart + ", Lower end: " + lowerEnd);
		System.out.println("Upper start: " + upperStart + ", Upper end: " + upperEnd);
		System.out.println("Start address: " + startAddress);
    	
		// The name is cut to 20 characters and upper-cased. A shorter name lowers the length byte
		// and leaves the remaining header filler in place.
		cartName = cartName.substring(0, Math.min(cartName.length(), 20)).toUpperCase();
    	for (int i = 0; i < N_BANKS; i++) {
    		for (int j = 0; j < HEADER.length; j++) {
    			rom[i * BANK_SIZE + j] = (byte) HEADER[j];
    		}
    		// Every bank gets the name, but copy records and the entry address go into bank 0
    		// only.
    		rom[i * BANK_SIZE + HEADER_NAME_LEN_OFFSET] = (byte) cartName.length();
    		for (int n = 0; n < cartName.length(); n++) {
    			rom[i * BANK_SIZE + HEADER_NAME_OFFSET + n] = (byte) cartName.charAt(n);
    		}
    	}
    	int addr = BANK_OFFSET_1ST;
    	// An area is packed only when its end lies above its start. The upper area continues at
    	// the rom offset where the lower one stopped.
    	if (lowerStart != 0 && lowerEnd > lowerStart) {
    		writeCopyData(HEADER_DATA_OFFSET, rom, addr, (lowerEnd - lowerStart + 1), lowerStart);
    		addr = writeArea(lowerStart, ram, addr, rom, lowerEnd - lowerStart + 1);
    	}
    	if (upperStart != 0 && upperEnd > upperStart) {
    		writeCopyData(HEADER_DATA_OFFSET + 8, rom, addr, (upperEnd - upperStart + 1), upperStart);
    		writeArea(upperStart, ram, addr, rom, upperEnd - upperStart + 1);
    	}
		rom[HEADER_START_ADDRESS_OFFSET] = (byte) (startAddress >> 8);
		rom[HEADER_START_ADDRESS_OFFSET + 1] = (byte) (startAddress & 0xFF);
    	return rom;
    }
    
    /**
     * Copies bytes one by one and returns the next free rom offset. Example: a byte written at
     * 8191 moves destAddr to 8192, which is a multiple of 8192, so it jumps to 8252.
     */
    private int writeArea(int sourceAddr, byte[] source, int destAddr, byte[] dest, int length) {
    	for (; length > 0; length--) {
    		dest[destAddr++] = source[sourceAddr++];
    		if ((destAddr % BANK_SIZE) == 0) {
    			// skip over bank select and header in between banks
    			destAddr += BANK_OFFSET;
    		}
    	}
    	return destAddr;
    }

    /**
     * Writes four big-endian words at writeAddr: the bank select value, the offset within that
     * bank, the byte count, and the memory address to copy to.
     */
    private void writeCopyData(int writeAddr, byte[] rom, int sourceAddr, int length, int destAddr) {
    	// Example: rom offset 8526 lies in bank 1, giving select 0x6002 and offset 334.
    	int bankSelect = 0x6000 + 2 * (sourceAddr / BANK_SIZE);
    	int bankOffset = sourceAddr % BANK_SIZE;
    	rom[writeAddr++] = (byte) (bankSelect >> 8);
		rom[writeAddr++] = (byte) (bankSelect & 0xFF);
		rom[writeAddr++] = (byte) (bankOffset >> 8);
		rom[writeAddr++] = (byte) (bankOffset & 0xFF);
		rom[writeAddr++] = (byte) (length >> 8);
		rom[writeAddr++] = (byte) (length & 0xFF);
		rom[writeAddr++] = (byte) (destAddr >> 8);
		rom[writeAddr] = (byte) (destAddr & 0xFF);
    }
}

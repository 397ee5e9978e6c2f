/*
 * Tests EA5ToCart end to end by building E/A#5 program files in a temporary folder and running the
 * converter, either as a separate java process or through its file chooser in this JVM. Each test
 * then checks the 32 KB ROM it writes, or its error message and exit status. The ROM checks read
 * the header repeated in each 8 KB bank and follow the copy records the way the loader does,
 * through word and load. The chooser test finds Swing windows by polling, and briefly installs a
 * security manager so System.exit is caught instead of ending the test JVM.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EA5ToCartTest {
	/**
	 * Each test gets a fresh root folder, so counting its entries in the error test sees only that
	 * test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an E/A#5 file: flag, length, load address, then data; in TIFILES sectors if asked. */
	private static byte[] ea5(File file, int flag, int load, int length, boolean tifiles) throws Exception {
		// The pattern varies per byte and with the load address's high byte, so misplaced or
		// swapped data fails the comparisons.
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 7 + load / 256);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tifiles) {
			out.write(new byte[] { 7, 'T', 'I', 'F', 'I', 'L', 'E', 'S' });
			out.write(new byte[120]);
		}
		// The length field counts the six header bytes too: 6000 data bytes give 6006, stored as
		// 0x17, 0x76.
		out.write(new byte[] { (byte) (flag >> 8), (byte) flag, (byte) ((length + 6) >> 8), (byte) (length + 6),
			(byte) (load >> 8), (byte) load });
		out.write(data);
		if (tifiles) {
			// Pads to whole 256-byte sectors: 6006 bytes need 138 more, ending at 6144.
			out.write(new byte[-(length + 6) & 255]);
		}
		Files.write(file.toPath(), out.toByteArray());
		return data;
	}

	/** Runs the program in its own java process, as a user would, and returns its stderr. */
	private static String run(File dir, int expectedStatus, String... args) throws Exception {
		// The classpath is the folder or jar EA5ToCart was loaded from, so the child process runs
		// the classes under test.
		String classes = new File(EA5ToCart.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = classes;
		command[3] = "EA5ToCart";
		System.arraycopy(args, 0, command, 4, args.length);
		// Stdout is discarded, so stderr is the only pipe to drain; it is read to its end before
		// waitFor, which keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(process.getErrorStream().readAllBytes());
		assertEquals(err, expectedStatus, process.waitFor());
		return err;
	}

	private static int word(byte[] rom, int offset) {
		return ((rom[offset] & 0xFF) << 8) + (rom[offset + 1] & 0xFF);
	}

	/** Reads a copy record's data the way the loader does: 60 bytes skipped at each later bank's start. */
	private static byte[] load(byte[] rom, int record) {
		// The first word selects the bank as 0x6000 plus twice its number (0x6002 is bank 1, at
		// ROM offset 8192), the second is the offset within it, the third the length.
		int addr = (word(rom, record) - 0x6000) / 2 * 8192 + word(rom, record + 2);
		byte[] data = new byte[word(rom, record + 4)];
		for (int i = 0; i < data.length; i++) {
			data[i] = rom[addr++];
			// Bytes 0 to 59 of every bank hold the repeated header, so data running past 8191
			// continues at 8252.
			if (addr % 8192 == 0) {
				addr += 60;
			}
		}
		return data;
	}

	@Test
	public void commandLineWritesRomBesideTheFirstFile() throws Exception {
		File plain = tmp.newFolder("plain");
		byte[] high1 = ea5(new File(plain, "GAME1"), 0xFFFF, 0xD8F0, 6000, false);
		byte[] high2 = ea5(new File(plain, "GAME2"), 0xFFFF, 0xD8F0 + 6000, 4000, false);
		byte[] low = ea5(new File(plain, "GAME3"), 0, 0x2000, 100, false);
		run(tmp.getRoot(), 0, new File(plain, "GAME1").getAbsolutePath(), "a cart name of more than twenty");

		// The ROM is named by appending "8.bin" to the first file's name.
		byte[] rom = Files.readAllBytes(new File(plain, "GAME18.bin").toPath());
		assertEquals(32768, rom.length);
		// Each of the four banks repeats the header: byte 16 is the name length capped at 20, then
		// the name in upper case; bytes 38 to 55, the records, are not compared across banks.
		for (int bank = 0; bank < 4; bank++) {
			int b = bank * 8192;
			assertEquals(20, rom[b + 16]);
			assertEquals("A CART NAME OF MORE ", new String(rom, b + 17, 20));
			assertTrue(Arrays.equals(rom, 0, 38, rom, b, b + 38));
			assertTrue(Arrays.equals(rom, 56, 60, rom, b + 56, b + 60));
		}
		// The low record sits at 38 with its load address at 44; the high record at 46 holds both
		// high files joined, 10000 bytes, more than one bank, so the 60-byte skip is exercised.
		assertArrayEquals(low, load(rom, 38));
		assertEquals(0x2000, word(rom, 44));
		ByteArrayOutputStream high = new ByteArrayOutputStream();
		high.write(high1);
		high.write(high2);
		assertArrayEquals(high.toByteArray(), load(rom, 46));
		assertEquals(0xD8F0, word(rom, 52));
		assertEquals(0xD8F0, word(rom, 54));

		// The same series in TIFILES sectors, named relative to the current folder: the padding
		// after the data up to >FFFF is left out.
		File tifiles = tmp.newFolder("tifiles");
		ea5(new File(tifiles, "GAME1"), 0xFFFF, 0xD8F0, 6000, true);
		ea5(new File(tifiles, "GAME2"), 0xFFFF, 0xD8F0 + 6000, 4000, true);
		ea5(new File(tifiles, "GAME3"), 0, 0x2000, 100, true);
		run(tifiles, 0, "GAME1", "a cart name of more than twenty");
		// An identical ROM shows that the TIFILES header and sector padding are not loaded.
		assertArrayEquals(rom, Files.readAllBytes(new File(tifiles, "GAME18.bin").toPath()));
	}

	@Test
	public void fileChooserWritesRomBesideTheChosenFile() throws Exception {
		File first = tmp.newFile("PROG1");
		byte[] data = ea5(first, 0, 0xA000, 300, false);
		// With no arguments main returns while its file chooser is open, so choose can find and
		// drive it.
		EA5ToCart.main(new String[0]);
		choose(first);
		File rom = new File(tmp.getRoot(), "PROG18.bin");
		// Polls up to about ten seconds (200 times 50 ms) until all 32768 bytes are on disk.
		for (int i = 0; i < 200 && rom.length() < 32768; i++) {
			Thread.sleep(50);
		}
		byte[] bytes = Files.readAllBytes(rom.toPath());
		assertEquals("PROG1", new String(bytes, 17, bytes[16]));
		// No low area: its record stays empty, so the loader skips it.
		assertEquals(0, word(bytes, 38));
		assertArrayEquals(data, load(bytes, 46));

		// A name typed into the chooser that doesn't exist shows the error dialog, then exits with 1.
		int[] status = { 0 };
		// Permits everything, but turns System.exit into a SecurityException after recording the
		// status, keeping the test JVM alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int exitStatus) {
				status[0] = exitStatus;
				throw new SecurityException();
			}
		});
		try {
			EA5ToCart.main(new String[0]);
			choose(new File(tmp.getRoot(), "NONE1"));
			JOptionPane error = showing(JOptionPane.class);
			assertTrue(error.getMessage().toString().startsWith("File does not exist: "));
			// Closes the error dialog on the event thread so the program can go on to exit.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
			for (int i = 0; i < 200 && status[0] == 0; i++) {
				Thread.sleep(50);
			}
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		assertEquals(1, status[0]);
		assertFalse(new File(tmp.getRoot(), "NONE18.bin").exists());
	}

	/** Waits for the program's file chooser and opens the given file in it. */
	private static void choose(File file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		// Runs on the event thread; approveSelection acts as pressing the chooser's open button.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits for a showing window that holds a component of the given type and returns it. */
	private static <T extends Component> T showing(Class<T> type) throws Exception {
		// Polls for about ten seconds; isShowing skips windows left hidden by earlier dialogs.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				T component = window.isShowing() ? find(window, type) : null;
				if (component != null) {
					return component;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	/**
	 * Searches depth first and returns the first match in child order, or null when none is found.
	 */
	private static <T extends Component> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void errorsEndWithStatusOneAndNoRom() throws Exception {
		File dir = tmp.getRoot();
		assertTrue(run(dir, 1, "NONE1").startsWith("File does not exist: "));
		Files.write(new File(dir, "BAD1").toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertEquals("File 'BAD1' is not an E/A#5 file", run(dir, 1, "BAD1").trim());
		tmp.newFile("EMPTY1");
		assertEquals("File 'EMPTY1' is not an E/A#5 file", run(dir, 1, "EMPTY1").trim());
		// Only BAD1 and EMPTY1 remain, so no failed run wrote a .bin file.
		assertEquals(2, dir.list().length);
	}
}

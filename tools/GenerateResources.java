// Writes the data files that Pacman.loadResources reads into src/main/resources:
//   daa.bin          the Z80 DAA table: 2048 big-endian words [A'][F'], index A | C<<8 | H<<9 | N<<10;
//   png.dat, bg.dat, sp.dat   PNG images back to back, each exactly the byte size listed in
//                    pngSizes / bgSizes / spriteSizes in Pacman.initFields() (read from Pacman.java);
//   s0.mid .. s7.mid silent one-track MIDI files.
// The pictures and sounds are blank placeholders: no art, no music. The tiles are opaque black
// 7x7, the sprites and overlays fully transparent.
// Run from the project root: java tools/GenerateResources.java
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GenerateResources {

	static final Path OUT = Path.of("src/main/resources");

	public static void main(String[] args) throws IOException {
		Files.createDirectories(OUT);
		String source = Files.readString(Path.of("src/main/java/Pacman.java"));
		// Sizes come from Pacman.java itself, so the files follow its tables. The relative paths
		// need the project root as the working directory.
		Files.write(OUT.resolve("daa.bin"), daaTable());
		// overlays: 0 and 1 title pictures, 2 sound-on icon, 3 and 4 maze pictures, 5 unused
		int[][] overlays = { { 128, 24 }, { 176, 56 }, { 13, 13 }, { 196, 217 }, { 196, 217 }, { 1, 1 } };
		pack("png.dat", sizes(source, "pngSizes"), overlays, false);
		pack("bg.dat", sizes(source, "bgSizes"), new int[][] { { 7, 7 } }, true);
		pack("sp.dat", sizes(source, "spriteSizes"), new int[][] { { 14, 14 } }, false);
		// header: format 0, one track, 96 ticks per quarter; track: after 96 ticks, end of track
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };
		for (int i = 0; i < 8; ++i) {
			Files.write(OUT.resolve("s" + i + ".mid"), midi);
		}
	}

	static byte[] daaTable() {
		byte[] table = new byte[4096];
		for (int i = 0; i < 2048; ++i) {
			// Bits 0-7 of i are A, bit 8 is C, bit 9 is H and bit 10 is N. Example: A 0x9A with no
			// flags. Low nibble 0xA adds 0x06, and A above 0x99 adds 0x60 and sets carry. So r is
			// 0x00 and F is 0x55.
			int a = i & 0xFF, low = a & 0x0F;
			boolean c = (i & 0x100) != 0, h = (i & 0x200) != 0, n = (i & 0x400) != 0;
			int corr = (h || low > 9) ? 0x06 : 0;
			int carry = 0;
			if (c || a > 0x99) {
				corr |= 0x60;
				carry = 1;
			}
			int r = (n ? a - corr : a + corr) & 0xFF;
			boolean h2 = n ? (h && low < 6) : (low > 9);
			// These are the Z80 flag bits: S, 5 and 3 copied from the result, then Z 0x40, H 0x10,
			// parity 0x04, N 0x02 and C 0x01.
			int f = (r & 0xA8) | (r == 0 ? 0x40 : 0) | (h2 ? 0x10 : 0)
					| (Integer.bitCount(r) % 2 == 0 ? 0x04 : 0) | (n ? 0x02 : 0) | carry;
			table[2 * i] = (byte) r;
			table[2 * i + 1] = (byte) f;
		}
		return table;
	}

	// the numbers of "name = new int[] { ... }" in Pacman.java
	static int[] sizes(String source, String name) {
		// Only the first match is used, up to the first '}', and every number inside those braces
		// becomes a size.
		Matcher m = Pattern.compile(name + "\\s*=\\s*new int\\[\\]\\s*\\{([^}]*)\\}").matcher(source);
		if (!m.find()) {
			throw new IllegalStateException(name + " not found in Pacman.java");
		}
		return Pattern.compile("\\d+").matcher(m.group(1)).results()
				.mapToInt(r -> Integer.parseInt(r.group())).toArray();
	}

	// image i is dims[i] (or dims[0] for all) wide and high, padded to sizes[i] bytes
	static void pack(String file, int[] sizes, int[][] dims, boolean opaque) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < sizes.length; ++i) {
			// dims needs either one entry shared by all images or one entry per size.
			int[] d = dims[dims.length == 1 ? 0 : i];
			out.write(png(d[0], d[1], opaque, sizes[i]));
		}
		Files.write(OUT.resolve(file), out.toByteArray());
	}

	// an RGBA image, all black opaque or all transparent, exactly size bytes long
	static byte[] png(int w, int h, boolean opaque, int size) throws IOException {
		byte[] raw = new byte[h * (1 + 4 * w)];   // each row: filter byte 0, then pixels
		for (int y = 0; opaque && y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				// Row y starts at y*(1+4w). The +4 is the filter byte plus 3, because alpha is the
				// fourth RGBA byte.
				raw[y * (1 + 4 * w) + 4 * x + 4] = (byte) 0xFF;   // alpha
			}
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		// A single deflate call must take the whole stream, so the buffer is made larger than the
		// raw data.
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		// Width and height are big-endian, then bit depth 8, colour type 6 (RGBA), and default
		// compression, filter and no interlace.
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		// A padding chunk costs at least 12 bytes, so pad must be 0 or at least 12. A negative pad
		// means the image is already too large. Example: with 100 bytes written and size 150, pad
		// is 38, a chunk with 26 data bytes.
		int pad = size - out.size() - 12;   // 12 = the empty IEND chunk
		if (pad != 0 && pad < 12) {
			throw new IllegalStateException("a " + w + "x" + h + " PNG does not fit in " + size + " bytes");
		}
		if (pad > 0) {
			chunk(out, "paDd", new byte[pad - 12]);   // private ancillary chunk, ignored by decoders
		}
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		// Length and CRC are big-endian, and the CRC covers the type and data but not the length.
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16),
				(byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}

package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * Minimal tar reader: regular files and directories, GNU long names, PAX {@code path} and
 * {@code size} records and base-256 sizes. Other entry types are skipped.
 */
final class SafeTar extends ArchiveInputStream<TarArchiveEntry> {

	/**
	 * Upper bound for GNU long-name and PAX header data read into memory.
	 */
	static final int MAX_HEADER = 64 * 1024;

	private static final int RECORD = 512;

	private final InputStream in;
	private long remaining;
	private long padding;

	SafeTar(InputStream in) {
		this.in = in;
	}

	@Override
	public TarArchiveEntry getNextEntry() throws IOException {
		skipFully(remaining + padding); // skip what is left of the previous entry
		remaining = 0;
		padding = 0;
		String longName = null;
		String paxPath = null;
		long paxSize = -1;
		byte[] header = new byte[RECORD];
		while (readRecord(header)) {
			if (allZero(header)) {
				return null; // end-of-archive marker
			}
			if (!checksumMatches(header)) {
				throw new IOException("not a tar archive (bad header checksum)");
			}
			char type = (char) header[156];
			long size = size(header);
			long pad = (RECORD - size % RECORD) % RECORD;
			switch (type) {
			case 'L': { // GNU long name applies to the NEXT header
				byte[] data = readHeaderData(size);
				skipFully(pad);
				longName = cString(data, 0, data.length);
				break;
			}
			case 'x': { // PAX extended header applies to the NEXT entry
				byte[] data = readHeaderData(size);
				skipFully(pad);
				String[] pax = pax(data);
				paxPath = pax[0] != null ? pax[0] : paxPath;
				paxSize = pax[1] != null ? Long.parseLong(pax[1]) : paxSize;
				break;
			}
			case '\0':
			case '0':
			case '7': // regular (contiguous included)
			case '5': { // directory
				String name = longName != null ? longName : (paxPath != null ? paxPath : ustarName(header));
				TarArchiveEntry entry = new TarArchiveEntry(name, true);
				if (type == '5') {
					skipFully(size + pad);
					return new TarArchiveEntry(name.endsWith("/") ? name : name + "/", true);
				}
				// PAX size overrides the ustar field when present
				long length = paxSize >= 0 ? paxSize : size;
				entry.setSize(length);
				remaining = length;
				padding = (RECORD - length % RECORD) % RECORD;
				return entry;
			}
			default: // other entry types (links, devices, ...) are skipped
				skipFully(size + pad);
				longName = null;
				paxPath = null;
				paxSize = -1;
			}
		}
		return null;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(buf, off, (int) Math.min(len, remaining));
		if (n < 0) {
			throw new EOFException("truncated tar entry");
		}
		remaining -= n;
		count(n);
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private byte[] readHeaderData(long size) throws IOException {
		if (size > MAX_HEADER) {
			throw new IOException("tar header data larger than " + MAX_HEADER + " bytes");
		}
		byte[] data = new byte[(int) size];
		readFully(data);
		return data;
	}

	/**
	 * {@code [path][size]} values from PAX records ("{@code <len> key=value\n}"); null = absent.
	 */
	private static String[] pax(byte[] data) throws IOException {
		String[] out = new String[2];
		int pos = 0;
		while (pos < data.length) {
			int space = pos;
			while (space < data.length && data[space] != ' ') {
				space++;
			}
			int length;
			try {
				length = Integer.parseInt(new String(data, pos, space - pos, StandardCharsets.US_ASCII));
			} catch (NumberFormatException e) {
				throw new IOException("");
			}
			if (length <= space - pos + 1 || length > data.length - pos) {
				throw new IOException("");
			}
			String record = new String(data, space + 1, pos + length - space - 2, StandardCharsets.UTF_8);
			int eq = record.indexOf('=');
			if (eq > 0) {
				String key = record.substring(0, eq);
				String value = record.substring(eq + 1);
				if ("path".equals(key)) {
					out[0] = value;
				} else if ("size".equals(key) && value.matches("")) {
					out[1] = value;
				}
			}
			pos += length;
		}
		return out;
	}

	private static String ustarName(byte[] h) {
		String name = cString(h, 0, 100);
		boolean ustar = h[257] == 'u' && h[258] == 's' && h[259] == 't' && h[260] == 'a' && h[261] == 'r';
		String prefix = ustar ? cString(h, 345, 155) : "";
		return prefix.isEmpty() ? name : prefix + "/" + name;
	}

	private static long size(byte[] h) throws IOException {
		if ((h[124] & 0x80) != 0) {
			// base-256 (GNU binary) number
			long value = 0;
			for (int i = 125; i < 136; i++) {
				value = (value << 8) | (h[i] & 0xFF);
				if (value < 0 || value > (1L << 40)) {
					throw new IOException("tar entry size out of range");
				}
			}
			return value;
		}
		// octal, tolerant of leading NULs/spaces and the optional trailing terminator
		long value = 0;
		boolean digits = false;
		for (int i = 124; i < 136; i++) {
			byte b = h[i];
			if (b >= '0' && b <= '7') {
				value = value * 8 + (b - '0');
				digits = true;
			} else if (b != 0 && b != ' ') {
				throw new IOException("bad tar entry size");
			} else if (digits) {
				break;
			}
		}
		return value;
	}

	/**
	 * ustar checksum: the header's byte sum taken with the checksum field counted as spaces,
	 * compared to the stored octal value. Both the unsigned and the signed byte sum are accepted,
	 * since some producers store the signed one.
	 */
	private static boolean checksumMatches(byte[] h) {
		long stored = 0;
		for (int i = 148; i < 156; i++) {
			if (h[i] >= '0' && h[i] <= '7') {
				stored = stored * 8 + (h[i] - '0');
			}
		}
		long unsigned = 0;
		long signed = 0;
		for (int i = 0; i < RECORD; i++) {
			byte b = (i >= 148 && i < 156) ? (byte) ' ' : h[i];
			unsigned += b & 0xFF;
			signed += b;
		}
		return stored == unsigned || stored == signed;
	}

	private static String cString(byte[] data, int off, int len) {
		int end = off;
		while (end < off + len && data[end] != 0) {
			end++;
		}
		return new String(data, off, end - off, StandardCharsets.UTF_8);
	}

	private static boolean allZero(byte[] record) {
		for (byte b : record) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private boolean readRecord(byte[] record) throws IOException {
		int read = 0;
		while (read < record.length) {
			int n = in.read(record, read, record.length - read);
			if (n < 0) {
				if (read == 0) {
					return false; // clean end without the zero block - tolerated
				}
				throw new EOFException("truncated tar header");
			}
			read += n;
		}
		count(read);
		return true;
	}

	private void readFully(byte[] data) throws IOException {
		int read = 0;
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				throw new EOFException("truncated tar header data");
			}
			read += n;
		}
		count(read);
	}

	private void skipFully(long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				return; // a truncated tail just ends the skip
			}
			n -= r;
			count(r);
		}
	}
}

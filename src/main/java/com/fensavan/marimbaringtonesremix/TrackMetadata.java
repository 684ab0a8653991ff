package com.fensavan.marimbaringtonesremix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a track, read from the ID3 (version 2) tag at the start of its
 * file.
 */
public class TrackMetadata
{
	String artist = "";
	String album = "";
	String year = "";

	/** The tag's metadata, or null when the stream does not start with an ID3 tag. */
	static TrackMetadata readId3(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
		{
			return null;
		}
		int version = header[3];
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);

		TrackMetadata metadata = new TrackMetadata();
		int idLength = (version == 2) ? 3 : 4;
		int frameHeader = (version == 2) ? 6 : 10;
		// An extended header, flagged in bit 6, comes before the frames.
		int pos = (version > 2 && (header[5] & 0x40) != 0) ? ((version == 4) ? syncsafe(tag, 0) : bigEndian(tag, 0, 4) + 4) : 0;
		while (pos + frameHeader <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			int size = (version == 4) ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + idLength, idLength);
			int start = pos + frameHeader;
			if (size <= 0 || start + size > tag.length)
			{
				break;
			}
			String text = text(tag, start, size);
			if (id.equals("TPE1") || id.equals("TP1"))
			{
				metadata.artist = text;
			}
			else if (id.equals("TALB") || id.equals("TAL"))
			{
				metadata.album = text;
			}
			else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC"))
			{
				metadata.year = text;
			}
			pos = start + size;
		}
		return metadata;
	}

	/** A text frame: an encoding byte, then the text. */
	private static String text(byte[] frame, int start, int size)
	{
		Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
		int encoding = frame[start];
		Charset charset = (encoding >= 0 && encoding < encodings.length) ? encodings[encoding] : StandardCharsets.ISO_8859_1;
		return new String(frame, start + 1, size - 1, charset).replace("\u0000", "").trim();
	}

	private static int syncsafe(byte[] bytes, int offset)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value = (value << 7) | (bytes[offset + i] & 0x7f);
		}
		return value;
	}

	private static int bigEndian(byte[] bytes, int offset, int length)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
		{
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}
}

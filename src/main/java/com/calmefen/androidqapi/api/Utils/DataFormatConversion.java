package com.calmefen.androidqapi.api.Utils;

import java.io.IOException;

public class DataFormatConversion{
	// Writes the low 16 bits of w in little-endian order
	public static byte[] writeWord( int w)
	{
		byte[] buff = new byte[2];
					
			buff[0] = (byte) (w & 0xFF);
			buff[1] = (byte) ((w >> 8) & 0xFF);
		return buff;
    }
			
	// Writes the low 32 bits of w in little-endian order
	public static byte[] writeDword( long w) throws IOException
	{
		return writeBytes(w, 4);
    }
	// Writes all 64 bits of w in little-endian order
	public static byte[] writeLong( long w) throws IOException
	{
		return writeBytes(w, 8);
    }

	private static byte[] writeBytes(long w, int count)
	{
		byte[] buff = new byte[count];
		for (int i = 0; i < count; i++)
			buff[i] = (byte) ((w >> (8 * i)) & 0xFF);
		return buff;
    }
}

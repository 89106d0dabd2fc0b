/*
 * Holds one received CAN frame (time, info word, length and eight data bytes) and counts how often
 * it recurs, turning its fields into display strings and writing it back out as a framed byte
 * sequence. The constructor copies the data, while Update replaces the time and keeps the previous
 * one, so the period string shows the gap between the last two arrivals. The info word carries the
 * identifier plus a flag bit that selects 11-bit or 29-bit formatting. A length of 255 marks a
 * remote frame, and the string and send methods then skip the data bytes.
 */
package com.ixletix.canbusanalyzer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GenericMessage {

	private long m_Time;
	private long m_Info;
	private short m_Len;
	private short[] m_Data;
	
	private long m_oldTime;
	private long m_Count;

	/**
	 * Copies exactly eight entries from Data whatever Len is, so Data needs at least eight
	 * elements; the count starts at 1.
	 */
	public GenericMessage(long Time, long Info, short Len, short[] Data) {
		m_Time = Time;
		m_oldTime = Time;
		m_Info = Info;
		m_Len = Len;
		m_Data = new short[8];
		for (int i = 0; i < 8; i++)
			m_Data[i] = Data[i];
		m_Count = 1;
	}

	/**
	 * Moves the current time into m_oldTime before storing the new one, e.g. times 1000 then 1250
	 * give a period of "250ms".
	 */
	public void Update(long Time)
	{
		m_oldTime = m_Time;
		m_Time = Time;
		m_Count++;
	}
	
	/**
	 * Writes 'S', the info word as four bytes with the most significant first, the length byte,
	 * then Len data bytes unless Len is 255; an IOException is printed, not rethrown.
	 */
	public void SendMsg(BufferedOutputStream Os)
	{
		try {
			Os.write((byte) 'S');
			Os.write((byte) ((m_Info & 0xff000000L) >> 24));
			Os.write((byte) ((m_Info & 0x00ff0000L) >> 16));
			Os.write((byte) ((m_Info & 0x0000ff00L) >> 8));
			Os.write((byte) ((m_Info & 0x000000ffL)));
			Os.write((byte) m_Len);

			if (m_Len != 255)
			{
				if (m_Len > 0)
				{
					for (int i = 0; i < m_Len; i++)
					{
						Os.write((byte)m_Data[i]);
					}
				}
			}
			Os.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public String GetBusTypeString()
	{
		return "CAN";
	}
	
	public String GetMsgTimeString()
	{
		// Splits m_Time into hours, minutes, seconds and milliseconds, e.g. 3723456 gives
		// 01:02:03.456; hours do not wrap at 24.
		return String.format(Locale.ENGLISH,"%02d:%02d:%02d.%03d", 
			    TimeUnit.MILLISECONDS.toHours(m_Time),
			    TimeUnit.MILLISECONDS.toMinutes(m_Time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(m_Time)),
			    TimeUnit.MILLISECONDS.toSeconds(m_Time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(m_Time)),
			    m_Time - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(m_Time)));
	}
	
	public String GetMsgPeriodTimeString()
	{
		return Long.toString(m_Time - m_oldTime) + "ms";
	}
	
	public String GetCANMsgTypeString()	// EXT/STD + Data/Remote
	{
		String strTemp;
		if ((m_Info & 0x20000000L) != 0)
			strTemp = "STD";
		else
			strTemp = "EXT";	
		if (m_Len != 255)
			strTemp += "/Data";
		else
			strTemp += "/Remote";
		return strTemp;
	}
	
	public String GetCANIdString()	// Appending h to mark hexadecimal
	{	
		// When the flag bit is set only the low 11 bits are shown, otherwise the low 29 bits.
		if ((m_Info & 0x20000000L) != 0)
		 	return Long.toHexString(m_Info & 0x07ffL).toUpperCase(Locale.ENGLISH) + "h";	//11 bits
		else
			return Long.toHexString(m_Info & 0x1fffffffL).toUpperCase(Locale.ENGLISH) + "h";	//29 bits
	
	}
	
	public String GetMsgLenString()
	{
		return Short.toString(m_Len);
	}
	
	public String GetMsgDataString()
	{
		String strTemp;
		if (m_Len != 255)
		{
			if (m_Len > 0)
			{
				if (m_Len == 1)
					strTemp = "1 Byte: ";
				else
					strTemp = Short.toString(m_Len) + " Bytes: ";
				for (int i = 0; i < m_Len; i++)
				{
					// ORing with 0x10000 and dropping the first three hex digits gives two digits
					// for values 0 to 255, e.g. 0x0A becomes "1000a", then "0a", then "0A".
					strTemp +=  Integer.toHexString(0x10000 | m_Data[i]).substring(3).toUpperCase(Locale.ENGLISH) + " ";
				}
				strTemp = strTemp.substring(0, strTemp.length()-1);	// remove the space at the very end
			}
			else
				strTemp = "None";
		}
		else
			strTemp = "Remote";
		
		return strTemp;
	}
	
	public long GetTime()
	{
		return this.m_Time;
	}
	
	public long GetInfo()
	{
		return this.m_Info;
	}
	
	public short GetLen()
	{
		return this.m_Len;
	}
	
	public short GetDataByte(int Index)
	{
		return this.m_Data[Index];
	}
	
	public short[] GetDataBytes()
	{
		// Returns the internal array itself, so changes by the caller alter the stored data.
		return this.m_Data;
	}
	
	public long GetCount()
	{
		return this.m_Count;
	}
};

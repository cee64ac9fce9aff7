/*
 * Reads a byte stream in 10000-byte chunks and serves it as chars one at a time through read().
 * The first chunk fixes the encoding: a UTF-16 byte order mark, or else the encoding named in an
 * XML declaration within its first 100 bytes, with UTF-8 decoded here and any other name mapped
 * through a byte table from FileManager. rawBytes, chosen from the encoding and the options bits,
 * says whether chars keep their values; when it is false, chars above 127 become their position in
 * TextRenderer.charMap, or '?'. BookWriter reads bytesRead and rawBytes directly for progress and
 * output encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class EncodingReader extends Reader
{
  // Variables for the character translation and memory allocation for buffers
  private char[] chars;
  private InputStream input;
  private byte[] buffer;
  /**
   * Next char to return; -1 once the input has ended, so later read() calls stop without reading
   * input.
   */
  private int charPos;
  private int charsAvailable;
  /**
   * Detected encoding: 0 single-byte, 1 UTF-16LE, 2 UTF-16BE, 3 UTF-8.
   */
  public int encoding;
  /**
   * Bytes consumed so far; while it is zero, fillBuffer() runs encoding detection.
   */
  int bytesRead;
  /**
   * For a single-byte encoding, maps each byte to a TextRenderer.charMap position or '?'; null
   * when no table was loaded.
   */
  private byte[] byteMap;
  private int unmappedCount;
  /**
   * Undecoded UTF-8 bytes kept at the start of buffer; the next read appends after them.
   */
  int pendingBytes;
  public boolean rawBytes;
  /**
   * Bit 2 keeps UTF-16 out of raw mode, and bit 1 does the same for UTF-8.
   */
  int options;

    public EncodingReader(InputStream input, int options) throws IOException
    {
    	bytesRead = 0;
    	encoding = 0;
    	buffer = new byte[10000];
    	
    	rawBytes = false;
    	pendingBytes = 0;
    	
    	this.options = options;
    	this.input = input;
    	
    	// Decodes the first chunk at once, so encoding and rawBytes are set when the constructor
    	// returns.
    	initBuffers();
    }
    
	private void initBuffers() throws IOException
	{
		chars = new char[buffer.length];

	    fillBuffer();
	}

    private static String parseEncoding(String text)
    {
        String result = null;
        

        // For <?xml version="1.0" encoding='UTF-8'?> this finds the declaration, the word
        // encoding, the '=' and the single quote, and returns "utf-8"; the result is null when any
        // step fails or lands past "?>".
        int declStart = text.indexOf("<?xml");
        int declEnd;
        
        
        if(declStart != -1 && (declEnd = text.indexOf("?>", declStart + 5)) != -1) 
        {
            int encodingPos;
            
            if((encodingPos = text.indexOf("encoding", declStart)) > 0 && encodingPos < declEnd) 
            {
                int valuePos;
                
                if((valuePos = text.indexOf('=', encodingPos + 8)) > 0 && valuePos < declEnd) 
                {
                    int singleQuote;
                    int doubleQuote;
                    
                    singleQuote = text.indexOf('\'', valuePos + 1);
                    doubleQuote = text.indexOf('"', valuePos + 1);
                    
                    if(singleQuote == -1)
                    {
                        singleQuote = declEnd;
                    }
                    
                    if(doubleQuote == -1)
                    {
                        doubleQuote = declEnd;
                    }
                    
                    // The nearer of the two quote kinds opens the value; a missing kind was set to
                    // declEnd so it never wins.
                    if((valuePos = doubleQuote < singleQuote ? doubleQuote : singleQuote) < declEnd) 
                    {
                        int valueEnd;
                        // The value ends at the next copy of its opening quote char.
                        valueEnd = text.indexOf (text.charAt (valuePos), valuePos + 1);
                        
                        if(valueEnd > 0 && valueEnd < declEnd) 
                        {
                            result = text.substring(valuePos + 1, valueEnd).toLowerCase();
                        }
                    }
                }
            }
        }
        return result;
    }

    private int fillBuffer() throws IOException
    {
        // Reads after any bytes the previous UTF-8 chunk left at the buffer's start.
        int numberOfBytes = input.read(buffer, pendingBytes, buffer.length - pendingBytes);
        // At end of stream the bytes a UTF-8 chunk left pending are decoded as a last chunk.
        if(numberOfBytes == -1 && pendingBytes > 0)
        {
            numberOfBytes = pendingBytes;
            pendingBytes = 0;
        }
        
        if(bytesRead == 0) {
        	// FF FE is the UTF-16LE byte order mark and FE FF the big-endian one.
        	if (buffer[0] == -1 && buffer[1] == -2) 
            {
        		encoding = 1;
                rawBytes = (options & 2) == 0;
            } 
        	else if(buffer[1] == -1 && buffer[0] == -2) 
            {
        		encoding = 2;
                rawBytes = (options & 2) == 0;
            } 
            else 
            {
            	String charset;
            	char[] table;
            	// Decoded with the platform default charset, which is enough for the ASCII
            	// declaration text.
            	charset = parseEncoding(new String(buffer, 0, 100));
            	
                if("utf-8".equals(charset) || "utf8".equals(charset)) 
                {
                	encoding = 3;
                    rawBytes = (options & 1) == 0;
                } 
                else 
                {
                    rawBytes = false;
                    int i;
                    
                    if((table = FileManager.loadEncoding(charset)) != null) 
                    {
                        byteMap = new byte[256];
                        String map = new String (TextRenderer.charMap);
                        
                        for(i = 0; i < 256; ++i) 
                        {
                            int j = i;
                            
                            // Bytes below 128 map to themselves; a higher byte maps to the
                            // position of its table char in TextRenderer.charMap, or to '?' when
                            // that char is absent.
                            if(i >= 128 && (j = map.indexOf(table[i])) == -1) 
                            {
                                j = '?';
                            }
                            
                            byteMap[i] = (byte) j;
                        }
                    }
                }
            }
        }
        
       
        // Read and decode bytes into chars

        int i = 0;
        // When read gives -1, both become -1, which read() treats as end of stream.
        charPos = numberOfBytes;
        charsAvailable = numberOfBytes;

        if(numberOfBytes > 0) 
        {
            if(byteMap != null) 
            {
                for(i = 0; i < numberOfBytes; ++i) 
                {
                    buffer[i] = byteMap[0xFF & buffer[i]];
                }
            }
            
            charPos = 0;
            i = 0;
            String map = rawBytes ? null : new String(TextRenderer.charMap);
            if (encoding == 3) 
            { // UTF-8
            	charsAvailable = decodeUtf8(numberOfBytes + pendingBytes, map);
            }
            else 
            { // UTF-16LE, UTF-16BE, or single-byte
              // Decode the bytes into 'chars'
            	int pos = 0;

                i = 0;
                
                // The byte order mark is skipped in the first chunk.
                if((encoding == 1 || encoding == 2) && bytesRead == 0) 
                {
                    i = 2;
                }
                
                for(; i < numberOfBytes; ++i) 
                {
                    int c = 0xFF & buffer[i];
                    if (encoding != 0) 
                    { // UTF-16LE, UTF-16BE
                        if(encoding == 1) 
                        {
                            ++i;
                            // Little-endian puts the high byte second, so 41 00 decodes to 'A';
                            // the big-endian branch takes the bytes in reverse order.
                            c |= (0xFF & buffer[i]) << 8;
                        }
                        else if(encoding == 2) 
                        {
                            ++i;
                            c = (c << 8) | (0xFF & buffer[i]);
                        }
                        // Outside raw mode, a char above 127 becomes its charMap position, or is
                        // counted as unmapped and replaced by '?'.
                        if(map != null && c > 127 && (c = map.indexOf(c)) == -1) 
                        {
                            ++unmappedCount;
                            c = '?';
                        }
                    }
                    chars[pos++] = (char) c;
                }
                charsAvailable = pos;
            }
            bytesRead += numberOfBytes;
        }
        
        return numberOfBytes;
    }

    /**
     * Decodes UTF-8 from buffer into chars and returns the char count; the lead byte's high bits
     * pick a sequence of one to four bytes, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. The tail
     * left undecoded is copied to the buffer's start as pendingBytes for the next fillBuffer()
     * call.
     */
    private int decodeUtf8(int numberOfBytes, String charmap) 
    {
       
    	byte[] buffer = this.buffer;
        char[] out = this.chars;
        char ch1;
    	int i = 0, out_i = 0;
        int last4 = numberOfBytes;
        
        if(numberOfBytes + 4 > buffer.length) 
        {
            // A full 10000-byte chunk stops the loop at 9996, so a sequence begun there stays in
            // the array and at most four bytes wait for the next chunk.
            last4 = buffer.length - 4;
        }
        
        for(; i < last4; ++i) 
        {
            if ((buffer[i] & 0x80) == 0) 
            { // 1-byte (ASCII character)
            	ch1 = (char) buffer[i];
            } 
            else if((buffer[i] & 0xE0) == 0xC0) 
            { // 2-byte char
            	ch1 = (char) ((buffer[i] & 0x1F) << 6);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 0);
            } 
            else if((buffer[i] & 0xF0) == 0xE0) 
            { // 3-byte char
            	ch1 = (char) ((buffer[i] & 0x0F) << 12);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 6);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 0);
            } 
            else if((buffer[i] & 0xF8) == 0xF0) 
            { // 4-byte char
            	ch1 = (char) ((buffer[i] & 0x07) << 18);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 12);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 6);
            	ch1 |= (char) ((buffer[++i] & 0x3F) << 0);
            } 
            else 
            { // malformed UTF-8
            	ch1 = '?';
            }
            
            // indexOf gives -1, which as a char is 0xFFFF, the value tested here.
            if(charmap != null && ch1 > 127 && (ch1 = (char) charmap.indexOf(ch1)) == (char) -1) 
            {
                ++unmappedCount;
            	ch1 = '?';
            }
            
            out[out_i++] = ch1;
        }
        
        pendingBytes = 0;
        if(i < numberOfBytes) 
        {
            pendingBytes = numberOfBytes - i;
            System.arraycopy(buffer, i, buffer, 0, pendingBytes);
        }
        
        return out_i;
    }
    
    public final int read() throws IOException
    {
    	// Refills once the chunk is used up; a refill that reads nothing, or reaches end of
    	// stream, ends the char stream.
    	if((charPos >= charsAvailable) && (charPos == -1 || fillBuffer() <= 0))
    	{
    		return -1;
    	}
    	
    	return chars[charPos++];
    }

    public final int read(char[] cbuf, int off, int len) throws IOException
    {
    	return -1;
    }

    public final void close() throws IOException
    {
    	input.close();
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Utility class for file operations using JSR-75 files and memory cards.
 */
public final class FileUtils
{
    public static String lastOperation;

    /**
     * List the uppermost level of the file system.
     */
    public static String[] listRoots()
    {
        lastOperation = "getFsRoots";

        return toArray(FileSystemRegistry.listRoots());
    }

    /**
     * Create file URI
     * @param path absolute
     * @return file URI
     */
    private static String toUri(String path)
    {
        return "file:///" + path;
    }

    /**
     * Open a file that can be read, or read and written.
     * 
     * @param path
     *            absolute path to the file
     * @param readWrite
     *            open for reading and writing instead of read-only
     * @return the file
     */
    public static FileConnection openFile(String path, boolean readWrite) throws IOException
    {
    	return (FileConnection) Connector.open(toUri(path),
    	        readWrite ? Connector.READ_WRITE : Connector.READ);
    }

    /**
     * Create a new empty file, overwriting any existing file with that path.
     * 
     * @param path
     *            absolute path to the file
     * @return the file
     */
    public static FileConnection createFile(String path) throws IOException
    {
        // Truncating an existing file gives the same empty state as a newly created one.
        FileConnection fc = (FileConnection) Connector.open(toUri(path),
                Connector.READ_WRITE);
        if (fc.exists() == false)
        {
            fc.create();
        }
        else
        {
            fc.truncate(0);
        }
        return fc;
    }

    /**
     * Read a chunk of bytes from a file.
     * 
     * @param path
     *            path to file
     * @param dest
     *            byte array destination to read data into
     * @param offsetInFile
     *            start position in file to read from
     * @param offsetInDest
     *            first byte to set in the destination array
     * @param numberOfBytes
     *            how much data to read
     * @return the number of bytes read, -1 if the file can't be read or there
     *         was an error
     */
    public static int readBytes(String path, byte[] dest, int offsetInFile,
            int offsetInDest, int numberOfBytes)
    {
        lastOperation = "r(" + path + ", " + offsetInFile + ", " + offsetInDest
                + ", " + numberOfBytes + ")";
        int result;
        try
        {
            FileConnection fc = (FileConnection) Connector.open(toUri(path),
                    Connector.READ);
            InputStream fis = fc.openInputStream();
            if (offsetInFile > 0)
            {
            	int skip, count, n;
                // Skips by reading into dest in pieces no larger than numberOfBytes; the end of the
                // file stops the skip, and the read below then gives -1.
                for (skip = offsetInFile, count = numberOfBytes; skip > 0;)
                {
                    if (count > skip) count = skip;
                    if ((n = fis.read(dest, offsetInDest, count)) == -1) break;
                    skip -= n;
                }
            }
            // One read call, so fewer bytes than asked may come back.
            result = fis.read(dest, offsetInDest, numberOfBytes);
            fis.close();
            fc.close();
        }
        catch (Exception ex)
        {
            result = -1;
        }
        return result;
    }

    /**
     * File exists. Uses JSR 75.
     * 
     * @param path
     *            absolute path to file
     * @return true if the file exists or false otherwise
     */
    public static boolean exists(String path)
    {
    	try
    	{
	        return fileSize(path) >= 0;
    	}
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    /**
     * Get the size of a file. Uses JSR 75.
     * 
     * @param path
     *            absolute path to the file
     * @return size of the file, -1 if not found
     */
    public static int fileSize(String path) throws IOException
    {
        int result = -1;
        lastOperation = "getFileSize(" + path + ")";
        FileConnection fc;
        // A missing file gives -1.
        if ((fc = (FileConnection) Connector.open(toUri(path), Connector.READ)).exists())
        {
            // Sizes over the int range are truncated by the cast.
            result = (int) fc.fileSize();
        }
        fc.close();
        return result;
    }

    /**
     * List the files in a directory.
     * 
     * @param path
     *            directory to list
     */
    public static String[] listFiles(String path) throws IOException
    {
        FileConnection fc = (FileConnection) Connector.open(toUri(path),
                Connector.READ);
        try
        {
            return toArray(fc.list());
        }
        catch (IOException e)
        {
            // Listing failed: drop the cached entries for this path
        	if (ResourceCache.enabled)
        	{
	            ResourceCache.instance.removeEntries(path, true);
        	}
            throw e;
        }
        finally
        {
            fc.close();
        }
    }

    /**
     * Note: null is returned if the enumeration is null.
     */
    private static String[] toArray(Enumeration enumeration)
    {
        String result[] = null;
        if (enumeration != null)
        {
            Vector v = new Vector();
            while (enumeration.hasMoreElements())
            {
                v.addElement(enumeration.nextElement());
            }
            result = new String[v.size()];
            v.copyInto(result);
        }
        return result;
    }


	/**
	 * Reads the whole file and decodes it by its byte order mark as UTF-16, or else through
	 * charMap; carriage returns (13) are dropped.
	 */
	public static String readText(String path) throws IOException
	{
		FileConnection fc = null;
		InputStream is = null;
		byte[] data;
		try 
		{
			fc = openFile(path, false);
			is = fc.openInputStream();
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    int ch;
		    
			while((ch = is.read()) != -1)
			{
		        bos.write(ch);
		    }
			
		    data = bos.toByteArray();
		} 
		finally 
		{
			// is is null when openFile fails; the NullPointerException is caught.
			try 
			{
				is.close();
			} 
			catch (final Exception e) 
			{
				// ignored.
			}
			try 
			{
				fc.close();
			} 
			catch (final Exception e) 
			{
				// ignored.
			}
		}
		
	    int enc = 0;
	    int i;
	    int length = data.length;
	    char[] table = TextRenderer.charMap;
	    StringBuffer sb = new StringBuffer();
	    
	    // A file of one byte gives an empty string.
	    if(length > 1) 
	    {
	        // The enc numbers differ from EncodingReader: here FF FE (little-endian) is 2 and FE
	        // FF is 1.
	        if(data[0] == -1 && data[1] == -2) 
	        {
	        	enc = 2;
	        }
	        else if(data[0] == -2 && data[1] == -1) 
	        {
	        	enc = 1;
	        }
	        i = enc == 0 ? 0 : 2;
	        while (i < length) 
	        {
	        	int ch = data[i] & 255;
	        	
	            if(enc == 0) 
	            {
	            	ch = table[ch];
	            } 
	            else if(enc == 1) 
	            {
	            	// A UTF-16 file with an odd length reads past the end and throws.
	            	ch = ch << 8 | (data[++i] & 255);
	            }
	            else 
	            {
	            	ch |= (data[++i] & 255) << 8;
	            }
	            if(ch != 13) 
	            {
	                sb.append((char)ch);
	            }
	            ++i;
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Write the bytes, or if they are null the string as UTF-16LE with a byte order mark, to a new file.
	 * @param path file to write
	 * @param str text written when data is null
	 * @param data bytes to write
	 * @throws IOException
	 */
	public static void writeText(String path, String str, byte[] data) throws IOException
	{
		lastOperation = "Write str (" + data + ") to " + path;
		
		if (data == null)
		{
			// Two bytes for the mark plus two per char; "ab" gives 6 bytes.
			data = new byte[2 + 2 * str.length()];
			data[0] = (byte) 0xFF; // Byte order mark
			data[1] = (byte) 0xFE;
			
			for (int j = 0, i = 2; i < data.length;)
			{
				char ch = str.charAt(j++);
				data[i++] = (byte) (ch & 0xFF);
				data[i++] = (byte) ((ch >> 8) & 0xFF);
			}
		}
		
		FileConnection fc = null;
		OutputStream out = null;
		try 
		{
			fc = createFile(path);
			out = fc.openOutputStream();
		    out.write(data);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (Exception ex)
			{
			}
			try
			{
				fc.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
}

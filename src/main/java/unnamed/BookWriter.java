/*
 * Converts a tagged book text into a flat stream of characters written to an OutputStream, and
 * builds index text of title labels and a byte total in the output buffer. convert() wraps the
 * input in an EncodingReader and passes this object to com.alsutton.xmlparser.b. appendText fills
 * charBuf with text whose whitespace is collapsed, while startTag and endTag turn listed block
 * tags into line breaks before the next visible char. flushChars() encodes each full buffer as
 * UTF-16LE when the reader reports rawBytes, otherwise one byte per char, and moves the progress
 * gauge; closing a title records its offset through writeLabel().
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class BookWriter
{
    /**
     * Title text gathered since the opening title tag, normalized in place by writeLabel().
     */
    StringBuffer titleText;
    /**
     * Index text: a ".label=" line for the first title, one ".N=offset:title" line per title, and
     * ".total=" at the end.
     */
    StringBuffer output;
    int labelIndex;
    Vector tagStack;
    boolean inTitle;
    boolean inBinary;
    /**
     * Set when a listed block tag opens or closes, and cleared once the next visible char is
     * written with a line break before it.
     */
    boolean pendingBreak;
    boolean lastWasSpace;
    /**
     * True only when the pending break came from an opening tag, which adds a blank line and an
     * indent.
     */
    boolean blockStart;
  EncodingReader reader;
    private int bytesWritten;
    /**
     * Chars produced so far, including any byte order mark; titles take their offsets from it.
     */
    int charCount;
    /**
     * Chars held in charBuf and not yet flushed.
     */
    int bufferLen;
    int titleStart;
  char[] charBuf;
  byte[] byteBuf;
  int totalSize;
  OutputStream out;
  Gauge gauge;
  private boolean open;

  /**
   * Constructor.
   */
  public BookWriter()
    {
  	  titleText = new StringBuffer();
  	  output = new StringBuffer();
  	  
  	  labelIndex = 0;
  	  tagStack = new Vector();
  	  // One appendText step adds at most four chars and the flush happens at 10000, so the extra
  	  // 20 slots keep writes in bounds.
  	  charBuf = new char[10020];
  	  byteBuf = null;
  	  open = true;
    }
  
  /**
   * Convert the input contents and write them to the output.
   * @param inputStream input contents
   * @param out output contents
   * @param totalSize the progress bar uses this. Specify value of the data SOURCE's length, not the data being output's length.
   * @param options flags passed on to the EncodingReader
 * @throws IOException 
   */
  public final void convert(InputStream inputStream, OutputStream out, int totalSize, int options) throws IOException
  {
    this.totalSize = totalSize;

    this.out = out;
    this.reader = new EncodingReader(inputStream, options);
    parse();
  }

    private void parse() throws IOException
    {
        bytesWritten = 0;
        charCount = 0;
        bufferLen = 0;
        pendingBreak = false;
        blockStart = false;
        inTitle = false;
        inBinary = false;
        lastWasSpace = false;
        // Matches charBuf's length; flushChars encodes at most half of it per chunk, so two bytes
        // per char always fit.
        byteBuf = new byte[charBuf.length];
        if(reader.rawBytes) 
        {
            // byte order mark
            charBuf[0] = (char) 0xFEFF;
            ++charCount;
            ++bufferLen;
        }
     
        new com.alsutton.xmlparser.b(this).a(reader);
        if(bufferLen > 0) 
        {
            flushChars(bufferLen);
        }
     
        if(reader.rawBytes) 
        {
            // bytesWritten counts chars, and in UTF-16 each takes two bytes.
            bytesWritten *= 2;
        }
     
        output.append(".total=").append(bytesWritten).append('\n');
    }
    
    /** Complete writing */
    public final void finish()
    {
      // After this, startTag throws IllegalStateException.
      open = false;
    }

  /**
   * Callback for the XML parser.
   * @param name of the tag without attributes
   */
  public final void startTag(String name)
  {
    if(!open) {
    	throw new IllegalStateException();
    }
    // Wrapping the name in bars matches whole names only, so "p" does not match inside
    // "|epigraph|".
    String s = '|' + name + '|';
    if(name.equals("title")) 
    {
        titleText.setLength(0);
        inTitle = true;
        titleStart = charCount;
    }
    tagStack.addElement(name);
    inBinary = name.equals ("binary");
    pendingBreak = pendingBreak || "|p|title|epigraph|section|annotation|empty-line|poem|v|subtitle|text-author|".indexOf(s) >= 0;
    blockStart = pendingBreak;
    lastWasSpace = false;
  }
    
  /**
   * Callback for the XML parser.
   * @param name of the tag without attributes
   */
  public final void endTag(String name)
  {
	if(name.equals("title")) 
	{
        // Runs before the stack is popped, using titleText and titleStart gathered since the
        // opening tag.
        writeLabel();
        inTitle = false;
     }

    tagStack.removeElementAt(tagStack.size() - 1);
    pendingBreak = pendingBreak || "|p|title|epigraph|section|annotation|empty-line|poem|v|subtitle|text-author|".indexOf('|' + name + '|') >= 0;
    // A break caused by a closing tag gives a single newline, with no blank line or indent.
    blockStart = false;
    inBinary = false;
    lastWasSpace = false;
  }

  /** Called by flushChars() to update the progress gauge of the current form. */
  private void updateProgress()
  {
    // Retried until a Gauge is found on a Form on screen; once found it is reused, with the source
    // length from convert() as its maximum.
    if(gauge == null && BookReaderMidlet.display.getCurrent() instanceof Form)
    {
      Form form;
      int index;
      if((index = BookReaderMidlet.indexOfItem((form = (Form)BookReaderMidlet.display.getCurrent()), "javax.microedition.lcdui.Gauge")) != -1)
      {
        gauge = (Gauge)form.get(index);
        gauge.setMaxValue(totalSize);
      }
    }
    if(gauge != null)
    {
      // Progress is the count of input bytes the reader has consumed, not of chars written.
      gauge.setValue(reader.bytesRead);
    }
  }

  /**
   * Callback for the XML parser.
   */
    public final void appendText(String text)
    {
        // Text inside a binary element is left out of both output and titles.
        if(inBinary) 
        {
            return;
        }
        if(inTitle) 
        {
            titleText.append(text);
        }
        char[] outChars = charBuf;
        int bufferIndex = bufferLen;
        boolean isSpace = lastWasSpace;

        char curChar;
        int len = text.length();
        int i;

        for(i = 0; i < len; ++i)
        {
            curChar = text.charAt(i);
            // While a break is pending, whitespace is skipped; the first visible char gets "\n"
            // before it, or "\n\n " when blockStart is set, so " Hi" right after an opening p
            // gives "\n\n Hi".
            if(pendingBreak) 
            {
                if (curChar > ' ') 
                {
                    outChars[bufferIndex++] = '\n';
                    if(blockStart) 
                    {
                        outChars[bufferIndex++] = '\n';
                        outChars[bufferIndex++] = ' ';
                    }
                    outChars[bufferIndex++] = curChar;
                    pendingBreak = false;
                }
            }
            else if(curChar <= ' ')
            {
                // A run of whitespace, even one split across calls through lastWasSpace, becomes
                // one space.
                if (isSpace == false) 
                {
                    outChars[bufferIndex++] = ' ';
                    isSpace = true;
                }
            }
            else
            {
                outChars[bufferIndex++] = curChar;
                isSpace = false;
            }
            // Example: entering with bufferLen 9998, a step that reaches 10002 flushes and adds 4
            // to charCount before both indexes restart at 0.
            if(bufferIndex >= 10000)
            {
            	flushChars(bufferIndex);
            	charCount += bufferIndex - bufferLen;
                bufferLen = 0;
                bufferIndex = 0;
            }
        }
        lastWasSpace = isSpace;
        charCount += bufferIndex - bufferLen;
        bufferLen = bufferIndex;
    }

    private void flushChars(int numberOfChars)
  {
	  try
	  {
		char[] chars = this.charBuf;
		byte[] bytes = this.byteBuf;
		boolean utf16 = reader.rawBytes;
	    int i = 0;
	    int byteCount;
	    int n;
	    int autoFlushCount = bytes.length / 2;
	    
	    do 
	    {
	    	byteCount = 0;
	    	n = numberOfChars - i;
	    	if (n > autoFlushCount) n = autoFlushCount;
	    	
	        if(utf16) 
	        {
	            for(; n-- > 0; ) 
	            {
	                char ch = chars[i++];
	                bytes[byteCount++] = (byte) (ch & 0xFF);
	                bytes[byteCount++] = (byte) ((ch >> 8) & 0xFF);
	            }
	        } 
	        else 
	        {
	            for(; n-- > 0;) 
	            {
	                bytes[byteCount++] = (byte) chars[i++];
	            }
	        }
	      
	        // Only a call with no chars to write ends up here.
	        if(byteCount == 0)
	        {
	        	throw new IllegalArgumentException("NULL to write");
	        }
	        	
	        out.write(bytes, 0, byteCount);
	    } while(i < numberOfChars);
	    bytesWritten += numberOfChars;
	    updateProgress();
	  }
	  catch (IOException ex) 
	  {
		  // Rethrown unchecked because appendText, which calls this, declares no checked
		  // exceptions.
		  throw new RuntimeException (ex.getMessage ());
	  }
    	
  }

    
    /**
     * Writes the title contents to output buffer as a label
     */
    private void writeLabel()
    {
	  // Starting as true drops leading spaces.
	  boolean spaceWritten = true;
	  int bufferIndex = 0;
	  char[] charMap = reader.rawBytes ? null : TextRenderer.charMap;
	  char curChar;
        while(bufferIndex < titleText.length()) 
        {
            // Control chars become spaces; without rawBytes each other char is looked up in
            // TextRenderer.charMap by value, so it must be below that table's length.
            if((curChar = titleText.charAt(bufferIndex)) < ' ') 
            {
                curChar = ' ';
            } 
            else if (charMap != null) 
            {
                curChar = charMap[curChar];
            }
            titleText.setCharAt(bufferIndex, curChar);
            if (curChar > ' ') 
            {
                spaceWritten = false;
            } 
            else if (spaceWritten) 
            {
                // Deleting instead of advancing collapses each space run to one, so in rawBytes
                // mode "\n A\t B" becomes "A B".
                titleText.deleteCharAt(bufferIndex);
                continue;
            } 
            else 
            {
                spaceWritten = true;
            }
            ++bufferIndex;
        }
        int titleOffset = titleStart;
        // The first title also names the whole book in a ".label=" line, and its entry always
        // points to offset 0.
        if(labelIndex == 0) 
        {
            titleOffset = 0;
            output.append(".label=").append(titleText).append('\n');
        }
        if(reader.rawBytes) 
        {
            // Turns the char offset into a byte offset: a title starting at char 150 is recorded
            // as 300.
            titleOffset *= 2;
        }
        output.append(".").append(labelIndex).append('=').append(titleOffset).append(':').append(titleText).append('\n');
        ++labelIndex;
    }
}

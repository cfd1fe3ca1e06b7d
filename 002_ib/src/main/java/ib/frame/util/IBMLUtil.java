/*
 * Converts HTML into IBML, an XML document, and writes such text to disk as EUC-KR.
 * convertHtml2Ibml writes the XML prolog and the opening IBML tag. It then lets Swing's
 * ParserDelegator walk the HTML and call CallbackHandler, which appends head, subject, body, text
 * and style elements to the same StringBuffer as the tags arrive. Only the BODY end tag appends
 * the closing IBML tag, and the finished buffer can be passed to saveIbml2File.
 */
package ib.frame.util;

import ib.frame.exception.SysException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class IBMLUtil
{
	private IBMLUtil()
	{
	}
	
	public static void saveIbml2File(String ibmlBuf, String fileName) throws SysException
	{
		// Characters that EUC-KR cannot map are replaced during encoding instead of raising an
		// error.
		byte[] b = ibmlBuf.getBytes(Charset.forName("euc-kr"));
		
		ByteBuffer buf = ByteBuffer.allocate(b.length);
		buf.put(b);
		
		FileOutputStream fos = null;
		FileChannel fc = null;
		
		try
		{
			fos = new FileOutputStream(fileName);
			fc = fos.getChannel();
			
			// flip moves the position back to 0 and the limit to the byte count. Without it the
			// buffer would look empty and nothing would be written.
			buf.flip();
			fc.write(buf);
		}
		catch(FileNotFoundException e)
		{
			throw new SysException(e.getMessage(), e);
		}
		catch(IOException e)
		{
			throw new SysException(e.getMessage(), e);
		}
		finally
		{
			// If the FileOutputStream could not be opened, fos and fc are still null and the
			// exceptions from closing them are swallowed here. Only the original error reaches the
			// caller.
			try
			{
				fos.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				fc.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	public static void saveIbml2File(StringBuffer ibmlBuf, String fileName) throws SysException
	{
		// Same as the String overload, applied to the buffer's current text.
		byte[] b = ibmlBuf.toString().getBytes(Charset.forName("euc-kr"));
		
		ByteBuffer buf = ByteBuffer.allocate(b.length);
		buf.put(b);
		
		FileOutputStream fos = null;
		FileChannel fc = null;
		
		try
		{
			fos = new FileOutputStream(fileName);
			fc = fos.getChannel();
			
			buf.flip();
			fc.write(buf);
		}
		catch(FileNotFoundException e)
		{
			throw new SysException(e.getMessage(), e);
		}
		catch(IOException e)
		{
			throw new SysException(e.getMessage(), e);
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				fc.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * HTML을 IBML로 변환한다.
	 * @param subject
	 * @param src 변환할 HTML
	 * SUBJECT를 null로 세팅한 경우, <subject></subject>태그는 비어있다.
	 * @return IBML
	 * @throws SysException
	 */
	public static StringBuffer convertHtml2Ibml(String subject, String src) throws SysException
	{
		StringBuffer sb = new StringBuffer();
		
		start(sb);
		
		try
		{
			//set the reader for the parser
			ByteArrayInputStream bais = new ByteArrayInputStream(src.getBytes("euc-kr"));
			// The text is encoded to EUC-KR and decoded back, so any character outside EUC-KR
			// reaches the parser already replaced.
			InputStreamReader reader = new InputStreamReader(bais, "euc-kr");
			
			// The final true tells the parser to ignore any charset declared in the HTML instead
			// of throwing ChangedCharSetException, since the reader already fixes the encoding.
			new ParserDelegator().parse(reader, new CallbackHandler(subject, sb), true);
			
			bais.close();
			reader.close();
			
			return sb;
		}
		catch(Exception e)
		{
			// The whole input HTML goes into the message, which helps locate bad markup but can
			// make the message very long.
			throw new SysException("HTML:[" + src + "]:" + e.getMessage(), e);
		}
	}
	
	public static StringBuffer convertHtml2Ibml(InputStream is) throws SysException
	{
		StringBuffer sb = new StringBuffer();
		
		start(sb);
		
		try
		{
			InputStreamReader reader = new InputStreamReader(is, "euc-kr");
			
			// No subject is available on this path, so the subject element comes out empty.
			new ParserDelegator().parse(reader, new CallbackHandler(null, sb), true);
			
			is.close();
			reader.close();
			
			return sb;
		}
		catch(Exception e)
		{
			throw new SysException(e.getMessage(), e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	private static void start(StringBuffer sb)
	{
		sb.append("<?xml version=\"1.0\" encoding=\"euc-kr\"?>");
		sb.append("<IBML ");
		sb.append("xmlns=\"http://www.msgvendor.example/IBML\" ");
		sb.append("xsi:schemaLocation=\"http://www.msgvendor.example/IBML IBML.xsd\" ");
		sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
	}
	
	private static class CallbackHandler extends HTMLEditorKit.ParserCallback
	{
		private StringBuffer sb = null;
		/**
		 * textDepth counts the style elements open right now. A text element opens when the count
		 * goes from 0 to 1 and closes when it returns to 0, so nested bold, italic, underline and
		 * colored font all share one text element.
		 */
		private int textDepth = 0;
		private String subject = null;
		/**
		 * Holds one entry per open FONT, pushed at its start tag and popped at its end tag. Each
		 * entry records whether that FONT had a color and so opened a font element.
		 */
		private LinkedList<Boolean> fonts = new LinkedList<Boolean>();
		
		/** &, < and > as XML entities, for text put between the IBML tags. */
		private static String escape(String text)
		{
			// The & must be replaced first; otherwise the & in &lt; and &gt; would be escaped
			// again. For a<b&c this yields a&lt;b&amp;c.
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		
		public CallbackHandler(String subject, StringBuffer sb)
		{
			this.sb = sb;
			this.subject = subject;
		}
		
		public void handleText(char[] data, int pos)
		{
			boolean textOpened = false;
			
			// Text outside any style gets its own text element, while text inside a style joins
			// the element already open. So <b>hi</b> there becomes
			// <text><bold>hi</bold></text><text> there</text>.
			if(textDepth == 0)
			{
				sb.append("<text>");
				
				textOpened = true;
			}
			
			sb.append(escape(new String(data)));
			
			if(textOpened)
				sb.append("</text>");
		}
		
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos)
		{
			if(tag == HTML.Tag.HEAD)
			{
				sb.append("<head>");
			}
			
			if(tag == HTML.Tag.BODY)
			{
				sb.append("<body>");
			}
			
			if(tag == HTML.Tag.B)
			{
				if(textDepth == 0)
					sb.append("<text>");
				
				textDepth++;
				
				sb.append("<bold>");
			}
			if(tag == HTML.Tag.I)
			{
				if(textDepth == 0)
					sb.append("<text>");
				
				textDepth++;
				
				sb.append("<italic>");
			}
			if(tag == HTML.Tag.U)
			{
				if(textDepth == 0)
					sb.append("<text>");
				
				textDepth++;
				
				sb.append("<underline>");
			}
			if(tag == HTML.Tag.FONT)
			{
				// A FONT without a color emits nothing and does not raise textDepth. It is still
				// pushed so that its end tag pops the matching entry.
				fonts.push(a.getAttribute(HTML.Attribute.COLOR) != null);
				if(fonts.peek())
				{
					if(textDepth == 0)
						sb.append("<text>");
					
					textDepth++;
					
					sb.append("<font color=\"");
					sb.append(a.getAttribute(HTML.Attribute.COLOR));
					sb.append("\">");
				}
			}
		}
		
		public void handleEndTag(HTML.Tag tag, int pos)
		{
			if(tag == HTML.Tag.HEAD)
			{
				sb.append("<subject>");
				// The subject is written at the end of head, after any text the head produced.
				sb.append(subject == null ? "" : escape(subject));
				sb.append("</subject>");
				
				sb.append("</head>");
			}
			
			if(tag == HTML.Tag.BODY)
			{
				sb.append("</body>");
				sb.append("</IBML>");
			}
			
			if(tag == HTML.Tag.B)
			{
				sb.append("</bold>");
				
				textDepth--;
				
				if(textDepth == 0)
					sb.append("</text>");
			}
			
			if(tag == HTML.Tag.I)
			{
				sb.append("</italic>");
				
				textDepth--;
				
				if(textDepth == 0)
					sb.append("</text>");
			}
			if(tag == HTML.Tag.U)
			{
				sb.append("</underline>");
				
				textDepth--;
				
				if(textDepth == 0)
					sb.append("</text>");
			}
			// poll returns null when no FONT is open, and Boolean.TRUE.equals treats that like an
			// uncolored font, so nothing is closed.
			if(tag == HTML.Tag.FONT && Boolean.TRUE.equals(fonts.poll()))
			{
				sb.append("</font>");
				
				textDepth--;
				
				if(textDepth == 0)
					sb.append("</text>");
			}
		}
		
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos)
		{
			// BR is the only simple tag kept. Other tags are dropped, while their text still
			// passes through handleText.
			if(tag == HTML.Tag.BR)
			{
				sb.append("<br />");
			}
		}
	
	}
	
	public static void main(String[] args) throws IOException, SysException
	{
		// A sample with nested colored and uncolored FONT tags; only the colored ones appear as
		// font elements.
		String ss = "<FONT COLOR=\"#OB333C\""
			+ " >ddddddddddddddddddddd<FONT>dddddddddddddddd<B>dddddddddddddddddddd</B>ddd<FONT "
			+ "COLOR=\"#993333\">dddddddddddddddddddd<B>dddddddddddddd</B></FONT></FONT></FONT>";
		
		String ibml = convertHtml2Ibml(null, ss).toString();
		
		System.out.println(ibml);
	}
}

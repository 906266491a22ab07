package com.velralor.keyring.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;

/**
 * Line helpers for clear-signed text. A signature over canonical text (RFC 4880, 7.1) covers each
 * line without its trailing spaces and tabs, and the lines are joined by CR LF; the line ending
 * after the last line is not signed. The callers add the CR LF between lines themselves.
 */
class EncUtils
{

	/**
	 * Reads the first line of in, line ending included, into bOut (which is reset first). A CR
	 * directly followed by LF counts as one line ending.
	 * 
	 * @return the first byte of the next line, or -1 if the stream ends with this line
	 * @throws IOException
	 */
	static int readInputLine(ByteArrayOutputStream bOut, InputStream in)
			throws IOException
			{
		bOut.reset();

		int ch;
		while ((ch = in.read()) >= 0)
		{
			bOut.write(ch);
			if (ch == '\r' || ch == '\n')
			{
				return readPastLineEnding(bOut, ch, in);
			}
		}

		return -1;
			}


	/**
	 * Like {@link #readInputLine(ByteArrayOutputStream, InputStream)}, for a line whose first byte,
	 * lookAhead, has already been read from in.
	 * 
	 * @return the first byte of the next line, or -1 if the stream ends with this line
	 * @throws IOException
	 */
	static int readInputLine(ByteArrayOutputStream bOut, int lookAhead, InputStream in)
			throws IOException
			{
		bOut.reset();

		int ch = lookAhead;
		do
		{
			bOut.write(ch);
			if (ch == '\r' || ch == '\n')
			{
				return readPastLineEnding(bOut, ch, in);
			}
		}
		while ((ch = in.read()) >= 0);

		return -1;
			}


	/**
	 * Reads the byte after the line ending lastCh; an LF after a CR belongs to the same line ending
	 * and is written to bOut.
	 */
	private static int readPastLineEnding(ByteArrayOutputStream bOut, int lastCh, InputStream in)
			throws IOException
			{
		int lookAhead = in.read();

		if (lastCh == '\r' && lookAhead == '\n')
		{
			bOut.write(lookAhead);
			lookAhead = in.read();
		}

		return lookAhead;
			}


	/**
	 * @return the platform's line separator as bytes
	 */
	static byte[] getLineSeparator()
	{
		return System.getProperty("line.separator").getBytes();
	}


	/**
	 * @return the length of line without its line ending and without trailing spaces and tabs
	 */
	static int getLengthWithoutSeparatorOrTrailingWhitespace(byte[] line)
	{
		int end = line.length;

		while (end > 0 && isWhiteSpace(line[end - 1]))
		{
			end--;
		}

		return end;
	}


	/**
	 * Feeds one line of canonical text, without its line ending and trailing whitespace, to the
	 * signature being verified.
	 */
	static void processLine(PGPSignature sig, byte[] line)
	{
		int length = getLengthWithoutSeparatorOrTrailingWhitespace(line);

		if (length > 0)
		{
			sig.update(line, 0, length);
		}
	}


	/**
	 * Writes the line as it is to the clear text of aOut and feeds it, without trailing whitespace,
	 * to the signature generator.
	 * 
	 * @throws IOException
	 */
	static void processLine(OutputStream aOut, PGPSignatureGenerator sGen, byte[] line)
			throws IOException
			{
		int length = getLengthWithoutSeparatorOrTrailingWhitespace(line);

		if (length > 0)
		{
			sGen.update(line, 0, length);
		}

		aOut.write(line, 0, line.length);
			}


	private static boolean isWhiteSpace(byte b)
	{
		return b == '\r' || b == '\n' || b == '\t' || b == ' ';
	}
}

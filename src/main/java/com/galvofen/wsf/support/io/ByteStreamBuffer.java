package com.galvofen.wsf.support.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory byte buffer: written through one stream, read back as a snapshot.
 */
public class ByteStreamBuffer {
	private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	/**
	 * @return the stream that writes into this buffer
	 */
	public OutputStream writeStream() {
		return _bytes;
	}

	/**
	 * @return a stream over the bytes written so far; it stays readable after close()
	 */
	public InputStream currentContents() {
		return new ByteArrayInputStream(_bytes.toByteArray());
	}

	/**
	 * Drops the buffered bytes.
	 */
	public void close() {
		_bytes = new ByteArrayOutputStream();
	}
}

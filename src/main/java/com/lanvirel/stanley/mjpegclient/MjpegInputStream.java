package com.lanvirel.stanley.mjpegclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvirel.stanley.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the JPEG frames of a multipart MJPEG stream one by one.
 */
public class MjpegInputStream extends DataInputStream {

	private static final int MARKER = 0xFF;
	private static final int START_OF_IMAGE = 0xD8;
	private static final int END_OF_IMAGE = 0xD9;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 65536));
	}

	/**
	 * Opens the stream at url with Basic credentials.
	 */
	public static MjpegInputStream read(String url, String user, String password) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Utils.base64Encode(user + ":" + password));
		return new MjpegInputStream(connection.getInputStream());
	}

	/**
	 * Returns the next JPEG of the stream, from its start marker to its end marker, as a Bitmap.
	 */
	public Bitmap readFrame() throws IOException {
		// Skip the part headers up to the start of the image
		int previous = nextByte();
		int current = nextByte();
		while (!(previous == MARKER && current == START_OF_IMAGE)) {
			previous = current;
			current = nextByte();
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MARKER);
		frame.write(START_OF_IMAGE);
		// Copy up to and including the end of the image
		do {
			previous = current;
			current = nextByte();
			frame.write(current);
		} while (!(previous == MARKER && current == END_OF_IMAGE));
		byte[] jpeg = frame.toByteArray();
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private int nextByte() throws IOException {
		int value = read();
		if (value == -1) {
			throw new EOFException("End of MJPEG stream");
		}
		return value;
	}
}

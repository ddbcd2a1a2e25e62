/*
 * Reads the whole file into memory and posts it as an octet-stream body, with the session fields
 * in the query string; the answer is the published picture. A file that cannot be read goes to the
 * fail callbacks as NO_FILE, and nothing is sent.
 */
package Requests;

import core.Core;

import data.ErrorResponse;

import interfaces.BaseRequestData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the picture file at path with the session; answers the new UPicture.
 */
public class RequestUploadPhoto extends BaseRequest {

	public RequestUploadPhoto() {
		super(Core.REQUEST_UPLOADPHOTO);
	}

	public void Request(String path) {
		byte[] body;
		try {
			body = readFile(path);
		} catch (IOException e) {
			fail(ErrorResponse.NO_FILE);
			return;
		}
		postBytes("api/pictures/upload", session(), body);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return RequestTopPictures.readPicture(json);
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			// The buffer grows as needed, so the file size need not be known first; the loop ends
			// when read returns -1 at end of file.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			// Closes the stream after a successful read and after a read error alike.
			in.close();
		}
	}
}

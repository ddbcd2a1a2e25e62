/*
 * Fetches the public picture list with a GET that has no parameters and reads each entry into a
 * UPicture. readPicture is also used by RequestUploadPhoto for its single-picture answer.
 */
package Requests;

import core.Core;

import data.PPictureList;
import data.UPicture;

import interfaces.BaseRequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back end's pictures, most liked first; answers PPictureList.
 */
public class RequestTopPictures extends BaseRequest {

	public RequestTopPictures() {
		super(Core.REQUEST_STAR_PIC);
	}

	public void Request() {
		get("api/pictures/top", null);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		PPictureList list = new PPictureList();
		JSONArray arr = json.getJSONArray("pictures");
		for (int i = 0; i < arr.length(); i++)
			list.pictures.add(readPicture(arr.getJSONObject(i)));
		return list;
	}

	/**
	 * Every field is required: a missing url, author, likes or time throws and fails the whole
	 * answer as BAD_ANSWER. Entries keep the order received; UIHelper sorts them by likes.
	 */
	static UPicture readPicture(JSONObject json) throws JSONException {
		UPicture pic = new UPicture();
		pic.url = json.getString("url");
		pic.author = json.getString("author");
		pic.likes = json.getInt("likes");
		pic.time = json.getLong("time");
		return pic;
	}
}

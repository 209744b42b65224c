/*
 * Parses one programme media entry from JSON into its kind, URL, credit and sort order; the object
 * is Serializable.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramMedia implements Serializable{
	
	public final static String MEDIA_ORDER = "sort_order";
	public final static String MEDIA_TYPE = "type";
	public final static String MEDIA_URL = "url";
	public final static String MEDIA_CREDIT = "credit";

	public enum MediaType {
		NONE,
		POSTER,
		FANART;

		/**
		 * Only POSTER and FANART are recognised, case-insensitively; null or any other text gives
		 * NONE.
		 */
		public static MediaType fromString(String string){
			MediaType type = NONE;

			if(string != null){

				if(string.equalsIgnoreCase(POSTER.toString())){
					type = POSTER;
				} else if(string.equalsIgnoreCase(FANART.toString())){
					type = FANART;
				}
			}

			return type;
		}
	}

	public ProgramMedia(JSONObject jsonObject) throws JSONException {
		String mediaTypeStr = ModelHelper.getCorrectStringValueFromJson(jsonObject, MEDIA_TYPE);
		this.mediaType = MediaType.fromString(mediaTypeStr);
		this.mediaUrl = ModelHelper.getCorrectStringValueFromJson(jsonObject, MEDIA_URL);
		this.mediaUrl = ModelHelper.correctHttpToHttps(this.mediaUrl);
		this.mediaCredit = ModelHelper.getCorrectStringValueFromJson(jsonObject, MEDIA_CREDIT);
		// The sort order is kept as the raw string, so sorting on it compares text unless the
		// caller converts it.
		this.mediaSortOrder = ModelHelper.getCorrectStringValueFromJson(jsonObject, MEDIA_ORDER);
	}
	
	/**
	 * Set only in the constructor, but public and mutable afterwards.
	 */
	public MediaType mediaType;
	public String mediaUrl;
	public String mediaCredit;
	public String mediaSortOrder;
}

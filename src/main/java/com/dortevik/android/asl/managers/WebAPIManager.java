/*
 * Base for managers that exchange JSON with a web API. It builds one shared Gson instance that
 * reads and writes only @Expose-annotated fields and handles Date values through DateTypeAdapter.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.util.Date;

abstract class WebAPIManager extends AbsManager {
	protected final Gson mGson;

	public WebAPIManager(Context context) {
		super(context);

		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
		mGson = gsonBuilder.create();
	}
}

/*
 * Runs AnalysisService.copyFile with the constructor values on an AsyncTask background thread. An
 * IOException is only printed, and the task completes with a null result in both cases, so the
 * caller gets no success or failure signal.
 */
package com.selmetec.async;

import android.content.Context;
import android.os.AsyncTask;

import com.selmetec.util.AnalysisService;

import java.io.IOException;

public class FileCopyAsync extends AsyncTask<Void, Void, Void>
{
	private final String name;
	private final String path;
	private final String source;
	private final String target;
	Context context;

	public FileCopyAsync(String name, String src, String path, String target, Context context)
	{
		this.path = path;
		this.name = name;
		this.source = src;
		this.target = target;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		try {
			AnalysisService.copyFile(name, source, path, target, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

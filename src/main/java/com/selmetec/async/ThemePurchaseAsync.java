/*
 * Unlocks or buys a theme off the main thread and hands the resulting ErrorResponse to a listener.
 * doInBackground picks the AnalysisService call from purchaseType, and onPostExecute, which
 * AsyncTask runs on the main thread, passes the result on.
 */
package com.selmetec.async;

import android.os.AsyncTask;

import com.selmetec.util.AnalysisService;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.squareoffnow.selmetec.model.ErrorResponse;

import java.io.IOException;

public class ThemePurchaseAsync extends AsyncTask<Void, Void, ErrorResponse>
{
	private final ThemePurchaseListener listener;
	private final String themeId;
	private final String token;
	private final AuthRequest request;
	int purchaseType;
	public ThemePurchaseAsync(String themeId, String token, AuthRequest request, ThemePurchaseListener listener, int purchaseType)
	{
		this.themeId = themeId;
		this.token = token;
		this.request = request;
		this.listener = listener;
		this.purchaseType = purchaseType;
	}

	@Override
	protected ErrorResponse doInBackground(Void... voids)
	{
		ErrorResponse response;

		// The listener gets this empty ErrorResponse when purchaseType is neither 1 nor 2, or when
		// the chosen call throws IOException.
		response = new ErrorResponse();
		try {
			if(purchaseType == 2)
			{
				response = AnalysisService.unlockTheme(themeId, token, request);
			}
			else if(purchaseType == 1)
			{
				response = AnalysisService.purchaseTheme(themeId, token, request);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(ErrorResponse errorResponse)
	{
		super.onPostExecute(errorResponse);
		// With a null listener the task still runs but reports nothing.
		if(null != listener) {
			listener.onThemePurchaseResponse(errorResponse);
		}
	}

	public interface ThemePurchaseListener
	{
		public void onThemePurchaseResponse(ErrorResponse errorResponse);
	}
}

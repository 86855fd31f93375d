/*
 * Receives a spot-detail lookup result: id-keyed rows on success, or a bare failure.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import data.DataMap;

public interface SpotDetailsCallback 
{
	public void onSuccess(DataMap rows);

	public void onFailure();
}

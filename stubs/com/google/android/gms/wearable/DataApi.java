/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataApi {
	/** Opens an asset's bytes; throws NullPointerException without a client. */
	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
		client.isConnected();
		return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset.data));
	}

	public static class GetFdForAssetResult {
		private final byte[] data;

		GetFdForAssetResult(byte[] data) {
			this.data = data;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(data);
		}
	}
}

// Stand-in for FlyMob's FailResponse: why no ad came.
package com.flymob.sdk.common.ads;

public class FailResponse {
	private final String message;

	public FailResponse(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}

// Stand-in for the Baidu map SDK's MyLocationData: the user's position, accuracy and heading as
// shown on the map, made with its Builder.
package com.baidu.mapapi.map;

public class MyLocationData {

	public final double latitude;
	public final double longitude;
	public final float accuracy;
	public final float direction;

	MyLocationData(Builder b) {
		latitude = b.latitude;
		longitude = b.longitude;
		accuracy = b.accuracy;
		direction = b.direction;
	}

	public static class Builder {
		double latitude, longitude;
		float accuracy, direction;

		/** Accuracy radius in metres. */
		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		/** Heading in degrees clockwise from north. */
		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}

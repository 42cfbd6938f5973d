package com.Renrivo.android.slitte.App;

/**
 * Constant values from AndroidManifest.xml which are needed to be used in Java.
 */
public final class Manifest {

	/**
	 * Represents the "permission" tag from AndroidManifest.xml.
	 */
	public static final class permission {
		/**
		 * Prevents other Apps from receiving Messages which are sent from GCM service.
		 */
		public static final String C2D_MESSAGE = "com.Renrivo.android.Slitte6775812785.permission.C2D_MESSAGE";
	}

}

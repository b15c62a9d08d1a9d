/*
 * Holds the app's C2D_MESSAGE permission name as a shared constant.
 */
package com.dradabex.Larva3d;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dradabex.Larva3d.permission.C2D_MESSAGE";
	}
}

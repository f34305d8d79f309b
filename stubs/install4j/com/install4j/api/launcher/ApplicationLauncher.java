/*
 * Stand-in for install4j's launcher runtime, which Maven Central does not serve. The real one starts an
 * installer application by its id; this one only says which application it was asked to start.
 */
package com.install4j.api.launcher;

public class ApplicationLauncher {

	/**
	 * Told about the launched application; the stand-in never calls it.
	 */
	public interface Callback {
	}

	public static void launchApplication(String applicationId, String[] arguments, boolean blocking, Callback callback) {
		System.out.println("ApplicationLauncher stand-in: asked to launch application " + applicationId);
	}
}

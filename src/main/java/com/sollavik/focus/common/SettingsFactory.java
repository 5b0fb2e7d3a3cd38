/*
 * Builds the process's settings object by loading a class by name: the director class in director
 * core or GUI mode, the listener class otherwise. It is created through its public no-argument
 * constructor.
 */
package com.sollavik.focus.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SettingsFactory {
	public static ServerSettings createSettings() {
		ServerSettings result = null;

		try {
			Class<?> settingsClass = null;
			if (AppEnvironment.isDirectorCore() || AppEnvironment.isDirectorGui()) {
				settingsClass = Class.forName("com.sollavik.focus.director.settings.DirectorSettings");
			} else {
				settingsClass = Class.forName("com.sollavik.focus.listener.settings.ListenerSettings");
			}

			@SuppressWarnings("unchecked")
			Constructor<ServerSettings> settingsConstructor = ((Class<ServerSettings>) settingsClass)
					.getConstructor();
			// Every reflection failure is swallowed, so this returns null and callers must check
			// for it.
			result = settingsConstructor.newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException
				| IllegalArgumentException | InstantiationException | SecurityException e) {
		}

		return result;
	}
}

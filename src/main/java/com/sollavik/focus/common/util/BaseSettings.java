package com.sollavik.focus.common.util;

/**
 * Root type of the settings stores; ConfigSettings adds the keys and typed access.
 */
public interface BaseSettings
{
}

package com.sollavik.focus.common.util;

import java.io.File;

/**
 * Turns a path typed or chosen by the user into the platform's native form: every '/' or '\'
 * becomes the platform's separator.
 */
public class PathConverter
{
    public static String toNativePath(String path)
    {
        // A null path throws NullPointerException. Example: "a/b\c" becomes "a/b/c" where the
        // separator is '/'.
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static String convert(String path)
    {
        return toNativePath(path);
    }

    public static String normalize(String path)
    {
        return toNativePath(path);
    }
}

// Stand-in for the web framework's CATUtilities: only the file search that the SSO client uses.
package com.lanvebex.catjsystem;

import java.io.File;
import java.util.StringTokenizer;

public class CATUtilities
{
    /** Returns relativeFile under the first directory of the path (split on File.pathSeparator) that holds it, else null. */
    public static File searchFile(String resourcePath, String relativeFile)
    {
        if (resourcePath == null)
            return null;
        StringTokenizer dirs = new StringTokenizer(resourcePath, File.pathSeparator);
        while (dirs.hasMoreTokens())
        {
            File file = new File(dirs.nextToken(), relativeFile);
            if (file.exists())
                return file;
        }
        return null;
    }
}

// Stand-in for the web framework's DirectoryAccessException: a refused or failed directory query.
package com.lanvebex.catjsystem.catjsysso;

public class DirectoryAccessException extends Exception
{
    public DirectoryAccessException(String message)
    {
        super(message);
    }
}

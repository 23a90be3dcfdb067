// Stand-in for the web framework's TransportException: an HTTP exchange that failed.
package com.lanvebex.catjsystem.catjsyhttp;

public class TransportException extends Exception
{
    public TransportException(String message)
    {
        super(message);
    }
}

// Stand-in for the web services infrastructure's CATServiceException: a failed service call.
package com.lanvebex.catjwsinfra;

public class CATServiceException extends Exception
{
    public CATServiceException(String message)
    {
        super(message);
    }
}

// Stand-in for the web framework's ISerializable: writes the body of an HttpConnection request.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.OutputStream;

public interface ISerializable
{
    void serialize(OutputStream out) throws TransportException;
}

// Stand-in for the web framework's IDeserializable: reads the body of an HttpConnection answer.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.InputStream;

public interface IDeserializable
{
    void deserialize(InputStream in) throws TransportException;
}

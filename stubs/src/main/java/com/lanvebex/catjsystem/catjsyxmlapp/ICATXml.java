// Stand-in for the web framework's ICATXml: an object that CATXmlApplication reads from or writes to XML.
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.util.Enumeration;

public interface ICATXml
{
    void addChild(ICATXml child);

    Enumeration getChildren();
}

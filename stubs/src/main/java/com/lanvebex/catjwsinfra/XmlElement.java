// Stand-in for the web services infrastructure's XmlElement: any XML element, read by xmlApplication.
package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlApplication;

import org.w3c.dom.Element;

import java.io.Reader;

public class XmlElement
{
    /** Reads any XML document into the XmlElement of its root. */
    public static CATXmlApplication xmlApplication = new CATXmlApplication("XmlElement")
    {
        public Object readXmlStream(Reader reader)
        {
            return new XmlElement(parse(reader));
        }
    };

    private Element element;

    private XmlElement(Element element)
    {
        this.element = element;
    }

    public String getTag()
    {
        return element.getTagName();
    }

    /** The attribute's value, null where the element has none. */
    public String getAttributeValue(String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}

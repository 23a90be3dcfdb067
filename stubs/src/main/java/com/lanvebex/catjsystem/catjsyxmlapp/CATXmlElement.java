// Stand-in for the web framework's CATXmlElement: binds an XML tag to an ICATXml class.
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.util.Vector;

public class CATXmlElement
{
    String tag;
    Class type;
    String getter;
    String setter;
    Vector children = new Vector();

    public CATXmlElement(String tag, Class type)
    {
        this.tag = tag;
        this.type = type;
    }

    public void addChildElement(CATXmlElement child)
    {
        children.addElement(child);
    }

    /** The methods that read and write the element's text on the object. */
    public void setValue(String getter, String setter)
    {
        this.getter = getter;
        this.setter = setter;
    }

    /** The child element bound to this tag or to this class, else null. */
    CATXmlElement child(Object tagOrType)
    {
        for (int i = 0; i < children.size(); i++)
        {
            CATXmlElement child = (CATXmlElement) children.elementAt(i);
            if (tagOrType.equals(child.tag) || tagOrType.equals(child.type))
                return child;
        }
        return null;
    }
}

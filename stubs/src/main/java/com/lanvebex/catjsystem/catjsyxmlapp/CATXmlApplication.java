// Stand-in for the web framework's CATXmlApplication: reads XML into a tree of ICATXml objects and
// writes one back, following the CATXmlElement binding. Errors are unchecked.
package com.lanvebex.catjsystem.catjsyxmlapp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import javax.xml.parsers.DocumentBuilderFactory;

public class CATXmlApplication
{
    private CATXmlElement root = new CATXmlElement(null, null);

    public CATXmlApplication(String name)
    {
    }

    public void addRootElement(CATXmlElement element)
    {
        root.addChildElement(element);
    }

    public Object readXmlStream(Reader reader)
    {
        Element node = parse(reader);
        CATXmlElement element = root.child(node.getTagName());
        if (element == null)
            throw new IllegalArgumentException("Unexpected root element " + node.getTagName());
        return read(element, node, null);
    }

    /** Writes the object's element and its children's; the header is not used here. */
    public void writeXml(Object object, PrintWriter out, String header)
    {
        write(root.child(object.getClass()), object, out);
        out.flush();
    }

    protected static Element parse(Reader reader)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
                    .getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("XML parse error: " + e.getMessage(), e);
        }
    }

    private Object read(CATXmlElement element, Element node, ICATXml parent)
    {
        try
        {
            ICATXml object = (ICATXml) element.type.getConstructor(ICATXml.class).newInstance(parent);
            if (element.setter != null)
                element.type.getMethod(element.setter, String.class).invoke(object, node.getTextContent());
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            {
                CATXmlElement childElement = element.child(child.getNodeName());
                if (child instanceof Element && childElement != null)
                    object.addChild((ICATXml) read(childElement, (Element) child, object));
            }
            return object;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("XML binding error on " + element.tag + ": " + e, e);
        }
    }

    private void write(CATXmlElement element, Object object, PrintWriter out)
    {
        out.print("<" + element.tag + ">");
        try
        {
            Object value = element.getter == null ? null : element.type.getMethod(element.getter).invoke(object);
            if (value != null)
                out.print(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;"));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("XML binding error on " + element.tag + ": " + e, e);
        }
        Enumeration children = ((ICATXml) object).getChildren();
        while (children != null && children.hasMoreElements())
        {
            Object child = children.nextElement();
            CATXmlElement childElement = element.child(child.getClass());
            if (childElement != null)
                write(childElement, child, out);
        }
        out.print("</" + element.tag + ">");
    }
}

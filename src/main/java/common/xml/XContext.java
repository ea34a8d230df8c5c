package common.xml;

import org.xml.sax.SAXException;

/** Resolves objects to keys and keys back to objects, by type. */
public interface XContext {
    /**
     * Used with getObject for the same type to go from an object to a key and back.
     */
    String getKey(Object o, Class<?> type) throws SAXException;

    Object getObject(String key, Class<?> type) throws SAXException;

    /** The base that contexts extend. */
    abstract class XContextBase implements XContext {
    }
}

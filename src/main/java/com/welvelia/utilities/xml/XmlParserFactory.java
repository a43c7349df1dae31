package com.welvelia.utilities.xml;

public class XmlParserFactory {
    /**
     * Enum specifying what type of parser to make.
     */
    public enum ParserType {
        SAX,
        DOM,
        ANDROID_SAX, ANDROID_PARSER, ANDROID_SAX1
    }

    /**
     * Creates an XmlFeedLoader for the SAX based types; other types give null.
     *
     * @param type the parser type
     */
    public static XmlFeedLoader create(ParserType type) {
        // Only SAX and ANDROID_SAX produce a loader. DOM and the other ANDROID types return null,
        // so callers must check.
        XmlFeedLoader result = null;
        switch (type) {
            case ANDROID_SAX:
            case SAX:
                result = new XmlFeedLoader();
                break;
            default:
                break;
        }
        return result;
    }
}

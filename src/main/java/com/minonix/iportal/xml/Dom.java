/*
 * Turns a chat-message XML string into a ChatMix. The root element's children are walked in order,
 * and each recognized child becomes an Item in the mix's list, while a decoration child replaces
 * the default decoration. parse returns null on any exception, and domParser then retries with a
 * fixed fallback message, so callers get a mix whenever that fallback parses. Attribute reads go
 * through getXmlAttribute, which treats absent and empty attributes alike. Numeric attributes go
 * through parseInt and parseFloat, which fall back to defaults on null or malformed text.
 */
package com.minonix.iportal.xml;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.BrItem;
import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.IconItem;
import com.minonix.iportal.db.msg.content.mix.ImageItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LineItem;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Dom {

    public ChatMix domParser(String mixString) {
        ChatMix mix = parse(mixString);
        if (mix == null) {
            // Fallback content is a single font item followed by a fixed text item.
            mixString = "<xml><font size=\"14\" format=\"\" fontColor=\"#FFFF0000\"/>不可识别的消息</xml>";
            mix = parse(mixString);
        }
        return mix;
    }

    private ChatMix parse(String mixString) {
        ChatMix mix = null;
        try {
            // The string is encoded as UTF-8 bytes, so the parser decodes it with its default
            // UTF-8.
            InputStream xmlInput = new ByteArrayInputStream(mixString.getBytes(Charset.forName("UTF-8")));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // message content is untrusted: keep external entities out where the parser allows it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            org.w3c.dom.Document document = factory.newDocumentBuilder().parse(xmlInput);
            Element xmlElement = document.getDocumentElement();
            NodeList nl = xmlElement.getChildNodes();

            mix = new ChatMix();

            // Default decoration, a bubble with right-angle corners, kept unless a decoration
            // child appears.
            ChatMix.Decoration dc = new ChatMix.Decoration();
            dc.setBubble(true);
            dc.setBorderCorner("rightAngle");
            mix.setDecoration(dc);

            List<Item> items = new ArrayList<Item>();
            mix.setItems(items);

            // Every child is tested against every tag name. Names differ, so at most one branch
            // matches, and text nodes ("#text") match none.
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node instanceof Text) {
                    String text = node.getTextContent();
                    // CRLF must be replaced before lone CR; in the other order "a\r\nb" would
                    // become two line breaks instead of one.
                    text = text.replaceAll("\\r\\n", "\n");
                    text = text.replaceAll("\\r", "\n");
                    // Limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""]: a text
                    // item, a break and no second text.
                    String[] lines = text.split("\\n", -1);
                    TextItem ti = new TextItem();
                    // Each line is URL-decoded, so "+" becomes a space and %XX escapes are
                    // decoded. A malformed escape throws IllegalArgumentException, and the whole
                    // parse then returns null.
                    ti.setText(URLDecoder.decode(lines[0], "utf-8"));
                    items.add(ti);
                    for (int j = 1; j < lines.length; j++) {
                        items.add(new BrItem());
                        ti = new TextItem();
                        // An empty line yields only a break: "a\n\nb" gives text a, br, br, text
                        // b. The first line always yields a text item, even when empty.
                        if (lines[j].length() == 0) continue;
                        ti.setText(URLDecoder.decode(lines[j], "utf-8"));
                        items.add(ti);
                    }
                }


                if (node.getNodeName().equals("br")) {
                    items.add(new BrItem());
                }

                if (node.getNodeName().equals("decoration")) {
                    // A later decoration replaces the current one entirely. Unset attributes take
                    // a fresh Decoration's values, not the default bubble and right-angle settings
                    // above.
                    dc = new ChatMix.Decoration();
                    mix.setDecoration(dc);
                    dc.setBgColor(getXmlAttribute(node, "bgColor", dc.getBgColor()));
                    dc.setBorderCorner(getXmlAttribute(node, "borderCorner", dc.getBorderCorner()));
                    // showBorder is true only for the exact value "true"; bubble stays true when
                    // the attribute is absent.
                    dc.setShowBorder("true".equals(getXmlAttribute(node, "showBorder", null)));
                    dc.setBubble("true".equals(getXmlAttribute(node, "bubble", "true")));
                    dc.setBubbleColor(getXmlAttribute(node, "bubbleColor", null));
                    // Parsed directly, not through parseFloat, so a malformed lineSpacing throws
                    // and makes the whole parse return null.
                    dc.setLineSpacing(Float.parseFloat(getXmlAttribute(node, "lineSpacing", "0")));

                }

                if (node.getNodeName().equals("font")) {
                    FontItem font = new FontItem();
                    font.setFormat(getXmlAttribute(node, "format", font.getFormat()));
                    // An absent size keeps the item's own size; an unparseable one, e.g.
                    // size="abc", is logged and becomes 12.
                    font.setSize(parseInt(getXmlAttribute(node, "size", font.getSize() + ""), 12));
                    font.setFontColor(getXmlAttribute(node, "fontColor", font.getFontColor()));
                    items.add(font);
                }

                if (node.getNodeName().equals("a")) {
                    LinkItem link = new LinkItem();
                    link.setFormat(getXmlAttribute(node, "format", link.getFormat()));
                    link.setSize(parseInt(getXmlAttribute(node, "size", link.getSize() + ""), 12));
                    link.setColor(getXmlAttribute(node, "fontColor", link.getColor()));
                    link.setHref(getXmlAttribute(node, "href", null));
                    // The link text is all descendant text of the element and, unlike plain text,
                    // is not URL-decoded.
                    link.setText(node.getTextContent());
                    items.add(link);
                }

                if (node.getNodeName().equals("img")) {
                    ImageItem img = new ImageItem();
                    img.setFormat(getXmlAttribute(node, "format", img.getFormat()));

                    img.setSrc(getXmlAttribute(node, "src", null));
                    img.setResId(getXmlAttribute(node, "resId", null));
                    // Missing or invalid image and thumbnail dimensions default to 150.
                    img.setSrcHeight(parseInt(getXmlAttribute(node, "height", null), 150));
                    img.setSrcWidth(parseInt(getXmlAttribute(node, "width", null), 150));

                    img.setThumbHeight(parseInt(getXmlAttribute(node, "thumbHeight", null), 150));
                    img.setThumbResId(getXmlAttribute(node, "thumbResId", null));
                    img.setThumbSrc(getXmlAttribute(node, "thumbSrc", null));
                    img.setThumbWidth(parseInt(getXmlAttribute(node, "thumbWidth", null), 150));

                    items.add(img);
                }

                if (node.getNodeName().equals("line")) {
                    items.add(new LineItem());
                }

                if (node.getNodeName().equals("icon")) {
                    IconItem icon = new IconItem();
                    // Icon dimensions default to 0 and format defaults to null.
                    icon.setHeight(parseInt(getXmlAttribute(node, "height", null), 0));
                    icon.setEmbed(getXmlAttribute(node, "embed", null));
                    icon.setFormat(getXmlAttribute(node, "format", null));
                    icon.setWidth(parseInt(getXmlAttribute(node, "width", null), 0));
                    icon.setSrc(getXmlAttribute(node, "src", null));
                    icon.setResId(getXmlAttribute(node, "resId", null));
                    items.add(icon);
                }

                if (node.getNodeName().equals("location")) {
                    LocationItem loc = new LocationItem();
                    // Attribute names are case-sensitive, so coordinates must be uppercase X and
                    // Y.
                    loc.setX(parseFloat(getXmlAttribute(node, "X", null), 0));
                    loc.setY(parseFloat(getXmlAttribute(node, "Y", null), 0));
                    loc.setAddress(getXmlAttribute(node, "address", null));
                    loc.setScale(parseFloat(getXmlAttribute(node, "scale", null), 0));
                    items.add(loc);
                }
            }
            // Runs once after all items are collected. It is inside the try, so a failure here
            // also yields null.
            mix.format();
        } catch (Exception e) {
            SeuLogUtil.error(e);
            e.printStackTrace();
            return null;
        }
        return mix;
    }

    /**
     * Null input returns the default without logging; malformed text is logged, then the default
     * is returned.
     */
    private float parseFloat(String text, float defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            SeuLogUtil.error(e);
            return defaultValue;
        }
    }

    /**
     * Same rules as parseFloat: null gives the default silently, malformed text logs and gives the
     * default.
     */
    private int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            SeuLogUtil.error(e);
            return defaultValue;
        }
    }

    /**
     * Returns the default for nodes without attributes such as text nodes, for a missing
     * attribute, and for an empty value, so size="" behaves like no size.
     */
    private String getXmlAttribute(Node node, String attributeName, String defaultValue) {
        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            return defaultValue;
        }
        Node la = attrs.getNamedItem(attributeName);
        if (la == null) {
            return defaultValue;
        }
        String value = la.getTextContent();
        if (value == null || value.length() == 0) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Non-static inner classes, so each instance needs an enclosing Dom instance.
     */
    class SElement {
        List<SElement> elements;

    }

    class BlockElement extends SElement {
    }

    class Line extends BlockElement {
        int size;
    }
}

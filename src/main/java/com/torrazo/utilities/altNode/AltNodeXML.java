package com.torrazo.utilities.altNode;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

/**
 * An AltNode as XML: one element named after the node, its values as attributes.
 */
public class AltNodeXML {
   private AltNodeXML() {
   }

   /** One line: the indent, then the element. */
   public static String toXmlString(AltNode node, String indent) {
      StringBuilder sb = new StringBuilder(indent).append('<').append(node.name);
      for (Map.Entry<String, String> e : node.values.entrySet()) {
         sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
      }
      return sb.append("/>").toString();
   }

   public static AltNode xmlFromString(String xml) throws AltNodeException {
      try {
         Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
         AltNode node = new AltNode(element.getTagName());
         NamedNodeMap attributes = element.getAttributes();
         for (int i = 0; i < attributes.getLength(); i++) {
            node.setValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
         }
         return node;
      } catch (Exception e) {
         throw new AltNodeException("not an XML node: " + xml, e);
      }
   }

   /** Line breaks are escaped too, so an element always stays on one line. */
   private static String escape(String s) {
      return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
         .replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;");
   }
}

/*
 * Loads a sample component that carries ITS rules, reads its translateRule and withinTextRule
 * elements, strips namespace prefixes from their selectors, and then runs each selector again on
 * the same document. Every node it matches gets the rule's value as a "translate" or
 * "embeddedTranslate" attribute, and the modified XML is printed. Everything runs in main on one
 * DOM Document, which is both where the rules come from and where the attributes are written. Both
 * rule maps are LinkedHashMaps, so selectors are applied in the order they were collected, and a
 * later rule that matches the same element overwrites an earlier one.
 */
package com.peltetec.ws.integration.profserv.commons.sample.tridion_filter;

import com.peltetec.ws.integration.profserv.commons.wssdk.XML;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * normalize "default" translate rules to WorldServer metadata
 */
public class TridionXML {

    private static final String _test = "<tcm:Component xmlns:tcm=\"http://www.tridion.com/ContentManager/5.0\" ID=\"tcm:76-86374\">\n" +
            "  <TcmItemTranslationInfo SourceUri=\"tcm:76-86374\" SourceVersion=\"2\" SourceLastModified=\"2013-09-20 11:56:44.913Z\" SendForTranslationDate=\"2013-09-20 14:36:57.271Z\" xmlns=\"http://www.tridion.com/TranslationManager\" />\n" +
            "  <its:rules version=\"1.0\" xmlns:its=\"http://www.w3.org/2005/11/its\" xmlns:h=\"http://www.w3.org/1999/xhtml\" xmlns:ns=\"uuid:90F60DAA-37D5-4F06-9C74-924C9E2BC3FD\">\n" +
            "    <its:translateRule selector=\"//*\" translate=\"no\" />\n" +
            "    <its:translateRule selector=\"/tcm:Component/tcm:Data/tcm:Content/ns:HTMLBlock/ns:Content//*\" translate=\"yes\" />\n" +
            "    <its:translateRule selector=\"/tcm:Component/tcm:Data/tcm:Content/ns:HTMLBlock/ns:Content\" translate=\"yes\" />\n" +
            "    <its:translateRule selector=\"//h:*/@alt\" translate=\"yes\" />\n" +
            "    <its:withinTextRule withinText=\"yes\" selector=\"//h:abbr | //h:acronym | //h:br | //h:cite | //h:code | //h:dfn   | //h:kbd | //h:q | //h:samp | //h:span | //h:strong | //h:var | //h:b | //h:em   | //h:big | //h:hr | //h:i | //h:small | //h:sub | //h:sup | //h:tt | //h:del   | //h:ins | //h:bdo | //h:img | //h:a | //h:font | //h:center | //h:s | //h:strike   | //h:u | //h:isindex\" />\n" +
            "  </its:rules>\n" +
            "  <tcm:Data>\n" +
            "    <tcm:Title>fam - Bluetooth speakers - Html content block</tcm:Title>\n" +
            "    <tcm:Content>\n" +
            "      <HTMLBlock xmlns=\"uuid:90F60DAA-37D5-4F06-9C74-924C9E2BC3FD\">\n" +
            "        <Content>\n" +
            "          <div class=\"content_inner nobg\" xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
            "            <div class=\"one_column overflow\">\n" +
            "              <div class=\"story\">\n" +
            "                <div class=\"story_block\">\n" +
            "                  <p>\n" +
            "                    <em>Bluetooth\u00ae</em> technology is used to network your devices when they are near to each other. After you make the initial pairing between your device and the SoundLink\u00ae speaker, they will automatically connect whenever they are close to each other, making it easy for you to play your music out loud at the touch of a button.</p>\n" +
            "                </div>\n" +
            "                <div class=\"story_block\">\n" +
            "                  <img class=\"floatleft\" alt=\"SoundLink\u00ae Bluetooth\u00ae Mobile speaker II\" xlink:href=\"tcm:76-86287\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:title=\"fam_bluetooth_speakers_story-img2\" />\n" +
            "                  <p>Enjoy your music everywhere you go with Contoso\u2019s most compact mobile speaker yet. The SoundLink\u00ae Mini <em>Bluetooth\u00ae</em> speaker delivers full, natural sound in the palm of your hand. Wireless linking to your smartphone or tablet is quick and easy, so you\u2019re free to just grab it and go.</p>\n" +
            "                </div>\n" +
            "                <div class=\"story_block\">\n" +
            "                  <img class=\"floatright\" alt=\"SoundLink\u00ae Air digital music system uses AirPlay technology\" xlink:href=\"tcm:76-86286\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:title=\"fam_bluetooth_speakers_story-img1\" />\n" +
            "                  <p>Take your music with you with the SoundLink\u00ae <em>Bluetooth\u00ae</em> Mobile speaker II. It\u2019s compact and lightweight enough to take with you anywhere, yet powerful enough to enjoy music with improved clarity and fullness. Just open the cover, link it with your <em>Bluetooth\u00ae</em> device and share your music wherever and whenever you like.</p>\n" +
            "                </div>\n" +
            "              </div>\n" +
            "            </div>\n" +
            "          </div>\n" +
            "        </Content>\n" +
            "      </HTMLBlock>\n" +
            "    </tcm:Content>\n" +
            "    <tcm:Metadata>\n" +
            "      <Metadata xmlns=\"uuid:90F60DAA-37D5-4F06-9C74-924C9E2BC3FD\">\n" +
            "        <Width xlink:href=\"tcm:76-77777-1024\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:title=\"100\" />\n" +
            "      </Metadata>\n" +
            "    </tcm:Metadata>\n" +
            "  </tcm:Data>\n" +
            "</tcm:Component>";
    /**
     * The arguments are ignored, and the only input is _test.
     */
    public static void main ( String[] args ) throws Exception {
        // The parsed Document is queried for rules and then modified in place by both passes
        // below.
        Document    document = XML.load(new InputSource(new StringReader ( _test )) );
        // Rules go into toProcess in the order XML.getNodes returns them, and that order later
        // decides which rule's value is left on an element.
        NodeList selectors = XML.getNodes(document, "//*/translateRule");
        // normalize the tridion selectors to assist in
        // mapping to fields
        Map<String, String> toProcess = new LinkedHashMap<String, String>();
        for ( int x = 0; x < selectors.getLength(); x++ ) {
            Node    node = selectors.item ( x );
            // Both attributes are read through relative XPath on the rule node, and a rule with no
            // selector is skipped by the check below.
            String toTranslate = XML.getField ( node, "@translate" );
            String selector = XML.getField ( node, "@selector" );
            if ( selector != null  ) {
                // normalize the selector in case it has a namespace as part of it
                // such as for this:
                // //*/tcm:Component/tcm:Data/tcm:Metadata/ns:Metadata/ns:Width/@title
                //   ^^^^---- toss this out
                selector = selector.replaceAll ( "/.*?\\:", "/");
                toProcess.put ( selector, toTranslate );
            }
        }
        NodeList withinTextRule = XML.getNodes(document, "//*/withinTextRule");
        // normalize the tridion selectors to assist in
        // mapping to fields
        Map<String, String> withinTextRuleMap = new LinkedHashMap<String, String>();
        for ( int x = 0; x < withinTextRule.getLength(); x++ ) {
            Node    node = withinTextRule.item ( x );
            // The withinText value, such as "yes", is stored for every alternative of the rule.
            String toTranslate = XML.getField ( node, "@withinText" );
            String selector = XML.getField ( node, "@selector" );
            if ( selector != null  ) {
                // withintextrule is a collection
                String[]    selectorParts = selector.split ( "\\|");
                // Each "|" alternative becomes its own map entry, so it can be queried on its own.
                for ( String selectorPart : selectorParts ) {
                    // normalize the selector in case it has a namespace as part of it
                    // such as for this:
                    // //*/tcm:Component/tcm:Data/tcm:Metadata/ns:Metadata/ns:Width/@title
                    //   ^^^^---- toss this out
                    selectorPart = selectorPart.replaceAll ( "/.*?\\:", "//*/");
                    // and trim any spaces
                    selectorPart = selectorPart.trim();
                    withinTextRuleMap.put ( selectorPart, toTranslate );
                }
            }
        }

        // This pass runs before the translate pass, and the two passes write different attributes,
        // so neither overwrites the other's result.
        for ( String withinTextSelector : withinTextRuleMap.keySet() ) {
            // first, find the element(s), and you could have multiple...
            NodeList    expose = XML.getNodes(document, withinTextSelector);
            // A selector that matches nothing is skipped.
            if ( expose == null || expose.getLength() == 0 ) {
                continue;
            }
            for ( int y = 0; y < expose.getLength(); y++) {
                // Matched nodes are handled as elements so that an attribute can be set on them.
                Element modifiedNode = (Element)expose.item(y);

                // The old value is removed and then set again, so an element matched by several
                // selectors keeps the value of the last one in map order.
                String currentValue = modifiedNode.getAttribute( "embeddedTranslate" );
                if ( currentValue != null ) {
                    modifiedNode.removeAttribute( "embeddedTranslate" );
                }
                // and set the translation on it
                modifiedNode.setAttribute("embeddedTranslate", withinTextRuleMap.get ( withinTextSelector ) );
            }
        }

        for ( String selector : toProcess.keySet() ) {
            // first, find the element(s), and you could have multiple...
            NodeList    expose = XML.getNodes(document, selector);
            if ( expose == null || expose.getLength() == 0 ) {
                continue;
            }
            for ( int y = 0; y < expose.getLength(); y++) {
                Element modifiedNode = (Element)expose.item(y);
                
                // As in the pass above, whichever matching selector runs last decides this
                // element's translate value.
                String currentValue = modifiedNode.getAttribute( "translate" );
                if ( currentValue != null ) {
                    modifiedNode.removeAttribute( "translate" );
                }
                // and set the translation on it
                modifiedNode.setAttribute("translate", toProcess.get ( selector ) );
            }
        }

        // The serialized document includes the added translate and embeddedTranslate attributes.
        String after = XML.getRequestXML( document);
        System.out.println ( "After=" + after );
    }
}

/*
 * Filters Tridion XML by first rewriting it to carry ITS translation flags as attributes and then
 * handing it to a configured XML filter. preProcessTridionITS reads translateRule and
 * withinTextRule elements from the document itself and turns their selectors into XPath without
 * namespace prefixes. It then stamps translate or embeddedTranslate attributes on each matched
 * element, and parse sends the rewritten text to the base filter. escapeSegmentMarkup later strips
 * those stamped attributes from segment markup before delegating. The base filter configuration is
 * looked up again on every call.
 */
package com.peltetec.ws.integration.profserv.commons.sample.tridion_filter;

import com.peltetec.webservices.client.WSRuntimeException;
import com.peltetec.ws.integration.profserv.commons.wssdk.XML;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.filter.WSFilter;
import com.peltetec.wssdk.component.filter.WSSegmentWriter;
import com.peltetec.wssdk.linguistic.WSFilterConfiguration;
import com.peltetec.wssdk.linguistic.WSFilterService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LegacyITSForTridion extends WSFilter
{
   public void parse(final WSContext wsContext, final WSNode wsNode, final WSSegmentWriter wsSegmentWriter)
   {
      try {
         String preProcessedITSContent = preProcessTridionITS(wsNode);
         // The base filter reads the rewritten string, not the node's original stream.
         getBaseFilter(wsContext).filter(wsSegmentWriter, new StringReader(preProcessedITSContent));
      } catch (IOException e)
      {
         // IO failures while reading the node are rethrown unchecked.
         throw new WSRuntimeException(e);
      }
   }

   public WSFilterService getBaseFilter(WSContext wsContext)
   {
      // The lookup uses the filter name plus the configuration name, and a missing configuration
      // fails the call instead of returning null.
      WSFilterConfiguration filterConfig = wsContext.getLinguisticManager().getFilterConfiguration("XML (NT) Filter", "Tridion ITS");
      if (filterConfig == null)
      {
         throw new WSRuntimeException("Tridion ITS XML (NT) Filter is not defined!");
      }

      return wsContext.getLinguisticManager().getFilterService(filterConfig);
   }

   public String escapeSegmentText(final WSContext wsContext, final String s)
   {
      return getBaseFilter(wsContext).escapeSegmentText(wsContext, s);
   }

   /**
    * Dirty operation that works based on other assumptions made elsewhere in this filter. "translate" attributes are
    * being added to the content stream for the uFT filter to identify content that needs to be translated.
    * 
    * @param wsContext
    * @param segmentMarkup
    * @return The escaped content modified
    */
   public String escapeSegmentMarkup(final WSContext wsContext, String segmentMarkup)
   {
      if (segmentMarkup.contains("translate") || segmentMarkup.contains("embeddedTranslate"))
      {
         // Removes each flag together with its quoted value, e.g. <b translate="yes">x</b> becomes
         // <b >x</b>, since the lazy match stops at the first closing quote. Both words are tested
         // because contains is case-sensitive and embeddedTranslate has a capital T.
         String newContent = segmentMarkup.replaceAll("(translate|embeddedTranslate)\\s*=\\s*\".*?\"", "");
         if (!newContent.equals(segmentMarkup))
         {
            segmentMarkup = newContent;
         }
      }
      segmentMarkup = getBaseFilter(wsContext).escapeSegmentMarkup(wsContext, segmentMarkup);
      return segmentMarkup;
   }


   public String preProcessTridionITS(WSNode wsNode) throws IOException
   {
      try {
         InputStream is = wsNode.getInputStream();
         Document d = XML.load(new InputSource(is));

         // The rules are read from the same document they later modify.
         NodeList selectors = XML.getNodes(d, "//*/translateRule");
         Map<String, String> toProcess = new LinkedHashMap<String, String>();
         for (int x=0;selectors!=null && x<selectors.getLength();x++)
         {
            Node n = selectors.item(x);

            String toTranslate =  XML.getField(n, "@translate");
            String selector = XML.getField(n, "@selector");
            if (selector != null)
            {
               // Strips the namespace prefix from each step, e.g. /tcm:Component/tcm:Title becomes
               // /Component/Title. A later rule with the same selector overwrites the earlier
               // value in the map.
               selector = selector.replaceAll("/.*?\\:", "/");
               toProcess.put(selector, toTranslate);
            }
         }

         NodeList withinTextRule = XML.getNodes(d, "//*/withinTextRule");
         Map<String, String> withinTextRuleMap = new LinkedHashMap<String, String>();
         for (int x=0;withinTextRule!=null && x<withinTextRule.getLength();x++)
         {
            Node n = withinTextRule.item(x);

            String toTranslate =  XML.getField(n, "@withinText");
            String selector = XML.getField(n, "@selector");
            if (selector != null)
            {
               String[] selectorParts = selector.split("\\|");
               for (String selectorPart : selectorParts)
               {
                  selectorPart = selectorPart.replaceAll("/.*?\\:", "//*/");
                  selectorPart = selectorPart.trim();

                  withinTextRuleMap.put(selectorPart, toTranslate);
               }
            }
         }

         //Process the withinRule first
         for (String withinTextSelector : withinTextRuleMap.keySet())
         {
            NodeList expose = XML.getNodes(d, withinTextSelector);
            if (expose != null && expose.getLength()!=0)
            {
               for (int y=0;y<expose.getLength();y++)
               {
                  // Only element nodes receive the attribute; matched text or attribute nodes are
                  // skipped. When a later selector hits the same element, its value overwrites the
                  // earlier one.
                  if (expose.item(y).getNodeType() == Node.ELEMENT_NODE)
                  {
                     Element modifiedNode = (Element) expose.item(y);

                     String currentValue = modifiedNode.getAttribute("embeddedTranslate");
                     if (currentValue != null)
                     {
                        // Removing and then setting replaces any value the source document already
                        // carried.
                        modifiedNode.removeAttribute("embeddedTranslate");
                     }
                     modifiedNode.setAttribute("embeddedTranslate", withinTextRuleMap.get(withinTextSelector));
                  }
               }
            }
         }

         // Same stamping pass as above, using the translate rules' selectors and values; it writes
         // a different attribute, so it does not disturb the within-text results.
         for (String selector : toProcess.keySet())
         {
            NodeList expose = XML.getNodes(d, selector);

            if (expose != null && expose.getLength()!=0)
            {
               for (int y=0;y<expose.getLength();y++)
               {
                  if (expose.item(y).getNodeType() == Node.ELEMENT_NODE)
                  {
                     Element modifiedNode = (Element) expose.item(y);

                     String currentValue = modifiedNode.getAttribute("translate");
                     if (currentValue != null)
                     {
                        modifiedNode.removeAttribute("translate");
                     }
                     modifiedNode.setAttribute("translate", toProcess.get(selector));
                  }
               }
            }
         }

         // The modified DOM is returned as a string through XML.getRequestXML.
         return XML.getRequestXML(d);
      } catch (ParserConfigurationException e)
      {
         // Parser, XPath, AIS and SAX failures are all wrapped unchecked, while IOException is
         // left for parse to wrap.
         throw new WSRuntimeException(e);
      }  catch (XPathException e)
      {
         throw new WSRuntimeException(e);
      } catch (WSAisException e)
      {
         throw new WSRuntimeException(e);
      } catch (SAXException e)
      {
         throw new WSRuntimeException(e);
      }

   }




   public String getName()
   {
      return "Legacy ITS for Tridion";
   }

   public String getDescription()
   {
      return "Legacy ITS for Tridion";
   }

   public String getVersion()
   {
      return ".1-alpha";
   }
}

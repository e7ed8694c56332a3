/*
 * Repairs TM indexes by exporting one entry from each non-empty TM and requesting a TM importer
 * for the exported kit, reporting progress in a streaming dialog. The static helpers fill two
 * caches on first use: every linguistic language keyed by its ISO code, and every configured
 * locale's name keyed by its language's ISO code. handle passes the second map to the importer,
 * and _addUnsupportedLanguages creates a locale for each code missing from it and records the new
 * name there.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSXMLUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKStreamingDialog;
import com.peltetec.ws.sdkcore.linguistic.WSLanguageImp;
import com.peltetec.ws.wslocale.Language;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;
import com.peltetec.wssdk.exchange.WSExportResult;
import com.peltetec.wssdk.exchange.WSTmExporter;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.tm.WSTm;
import com.peltetec.wssdk.tm.WSTmHit;
import com.peltetec.wssdk.user.WSLocale;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports one entry of each non-empty TM and requests a TM importer for it using the configured locale map.
 */
public class FixTMIndexes extends WSHttpServlet {
  private static Logger log = Logger.getLogger(FixTMIndexes.class);
  /**
   * Static, so shared by all requests; each map is filled only while empty and is never reloaded,
   * so locales created elsewhere after the first fill are not seen, except those added by
   * _addUnsupportedLanguages.
   */
  static private Map<String, WSLanguage> fullLanguageLMap = new HashMap<String, WSLanguage>();
  static private Map<String, String> configuredLocaleMap = new HashMap<String, String>();

  public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
    WSSDKStreamingDialog dialog = new WSSDKStreamingDialog(context, request, response, "");

    dialog.add("Fixing TM indexes");
    dialog.add("Found " + context.getTmManager().getAllTms().length + "");

    Map<String, String> localeNameMap = getConfiguredLocaleNameMap(context);
    int c = 0;
    int errors = 0;
    // c numbers the TMs as they are visited, starting at 1, and counts empty ones too.
    for (WSTm tm : context.getTmManager().getAllTms(false)) {
      dialog.add("Analyzing TM #" + (++c) + " -- " + tm.getName());

      if (tm.getTmEntryCount() == 0) {
        dialog.add("Skipping; is empty.");
        continue;
      }

      dialog.add("Processing ...");

      //try to find export result by a search, and then export the entry sets.
      WSLanguage[] srcLangs = tm.getSourceLanguages();
      WSLanguage[] tgtLangs = tm.getTargetLanguages();

      WSTmHit[] hits = null;

      // The labeled break leaves both loops at the first language pair with hits; if no pair
      // matches, hits keeps the last pair's result, which is null or empty and is counted as an
      // error.
      langs: for (WSLanguage srcLang : srcLangs) {
        for (WSLanguage tgtLang : tgtLangs) {
          hits = tm.lookupSubstring("*", srcLang, tgtLang, 0.0);
          if (hits != null && hits.length > 0) {
            break langs;
          }
        }
      }

      if (hits == null || hits.length == 0) {
        dialog.add("FAILED -- No entries?? That should be impossible!");
        errors++;
        continue;
      }

      // Only the first hit is exported, in UTF-16.
      WSTmExporter exporter = context.getExportImportManager().getTmExporter(new WSTmHit[] { hits[0] }, "UTF-16");
      WSExportResult result = exporter.doExport();

      if (result.isSuccess()) {
        // Passes the export kit, the TM's own name and the ISO-code-to-locale-name map.
        context.getExportImportManager().getTmImporter(result.getExportKit(), tm.getName(), localeNameMap);

        dialog.add("");
      } else {
        dialog.add("FAILED!");
        errors++;
      }
    }

    dialog.add("DONE: Errors: " + errors);
    dialog.finish();

    return true;
  }

  /**
   * Runs _addUnsupportedLanguages through WSContextManager.run; any exception is rethrown wrapped
   * in a RuntimeException.
   */
  public static void addUnsupportedLanguages(WSContext context, final String[] langCodes) {
    WSContextManager.run(context, new WSRunnable() {
      public boolean run(WSContext context) {
        try {
          _addUnsupportedLanguages(context, langCodes);
          return true;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * For example, a code that is found in the supported language map but not in the configured map
   * gets a new locale named after its language plus the marker suffix, and the configured map then
   * holds that name, so a later call skips the code.
   */
  private static void _addUnsupportedLanguages(WSContext context, String[] tmISOCodes) {
    for (String tmISOCode : tmISOCodes) {
      if (getConfiguredLocaleNameMap(context).containsKey(tmISOCode)) {
        continue;
      }


      log.info("Adding non-configured language for: " + tmISOCode);

      //we have the ID of a language, but there is no registered locale. Find the language to create locale from.
      WSLanguage wsLang = getSupportedLanguageMap(context).get(tmISOCode);
      if (wsLang == null) {
        log.info("**** FAILED! Language not found! :: " + tmISOCode);
        continue;
      }

      String wsName = wsLang.getName() + " **PREVIOUSLY DELETED - AUTO-CREATED FOR MIGRATION**";

      log.info("Creating new locale: " + wsName + " (wsLang=" + wsLang.getName() + "::" + wsLang.getId() + ")");
      if (context.getUserManager().getLocale(wsName) != null) {
        log.error(wsName + " already exists! Internal language map corrupted?");
        // Returns rather than continues, so the remaining codes are left unprocessed.
        return;
      }

      context.getUserManager().createLocale(wsName, wsLang, "UTF-16");
      //add new locale to configured set of languages
      getConfiguredLocaleNameMap(context).put(tmISOCode, wsName);

    }
  }

  /**
   * The single-element array carries the result out of the anonymous WSRunnable, which can only
   * capture final locals; the cast back is unchecked.
   */
  static public Map<String, WSLanguage> getSupportedLanguageMap(WSContext context) {
    final Object[] ret = new Object[1];
    WSContextManager.run(context, new WSRunnable() {
      public boolean run(WSContext context) {
        try {
          ret[0] = _getSupportedLanguageMap(context);
          return true;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    return (Map<String, WSLanguage>) ret[0];
  }

  static private Map<String, WSLanguage> _getSupportedLanguageMap(WSContext context) {
    // When two languages give the same ISO code, the one met later replaces the earlier.
    if (fullLanguageLMap.size() == 0) {
      WSLanguage[] langs = context.getLinguisticManager().getLanguages();

      for (WSLanguage lang : langs) {
        String isoName = getISOName(lang);
        fullLanguageLMap.put(isoName, lang);
      }
    }

    return fullLanguageLMap;
  }

  static public Map<String, String> getConfiguredLocaleNameMap(WSContext context) {
    // Several locales with the same language share one key, so the last locale listed wins.
    if (configuredLocaleMap.size() == 0) {
      WSLocale[] wsLocales = context.getUserManager().getLocales();

      for (WSLocale wsLocale : wsLocales) {
        String isoName = getISOName(wsLocale);
        configuredLocaleMap.put(isoName, wsLocale.getName());
      }
    }

    return configuredLocaleMap;
  }

  static public String getISOName(WSLocale locale) {
    return getISOName(locale.getLanguage());
  }

  public Element getElement(File f) throws IOException {
    Document d = WSXMLUtils.loadXML(f);
    return d.getDocumentElement();
  }

  /**
   * Example: primary code "en" with sub-code "US" gives "en-US"; with no sub-code it gives "en".
   */
  public static String _core_getLanguageCode(final Language lang) {
    if (lang.getSubLanguageCode() == null) {
      return lang.getPrimaryLanguageCode();
    } else {
      return lang.getPrimaryLanguageCode() + "-" + lang.getSubLanguageCode();
    }
  }

  static private String getISOName(WSLanguage wsLang) {
    // Requires the WSLanguageImp implementation; any other WSLanguage makes the cast throw
    // ClassCastException.
    return _core_getLanguageCode(((WSLanguageImp) wsLang).getLanguage());
  }

  public String getName() {
    return "fix_tm_indexes";
  }

  public String getDescription() {
    return "Fixes TM indexes";
  }

  public String getVersion() {
    return "1.0";
  }
}

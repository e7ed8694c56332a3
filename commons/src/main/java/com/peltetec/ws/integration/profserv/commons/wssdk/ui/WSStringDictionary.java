/*
 * Localises text and numbers for one user. The constructor takes the user's display locale and
 * time zone, loads a properties bundle from the repository, and builds shared date, number,
 * currency and percent formatters. Token lookups read that bundle, falling back to the token
 * itself. Message patterns go through MessageFormat, and nested choice patterns are resolved from
 * the inside out. Date parsing accepts epoch milliseconds or the locale's short date-time or date
 * pattern, then fixes single-digit years and range-checks the result. Methods that change a shared
 * formatter's settings are synchronized, so the settings and the format call stay together.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.user.WSUser;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Provides format localisation with respect to current user.
 */
public class WSStringDictionary {
    /**
     * Default hour of day used when {@link #parseDate(String)} parses a date without time.
     */
    public static final int EOD = 17;

    /**
     * Default millisecond value used when {@link #parseDate(String)} parses a date without time.
     * It marks that no time was given.
     */
    public static final int NO_TIME_MARK = 3;

    /**
     * Loaded once in the constructor and read by every token lookup.
     */
    private ResourceBundle resourceBundle;
    /**
     * The short date and date-time formatters use the user's time zone. parseDate also borrows
     * their patterns.
     */
    private DateFormat defaultDateFormatter;
    private DateFormat defaultDateTimeFormatter;
    private NumberFormat defaultNumberFormatter;
    private NumberFormat defaultCurrencyFormatter;
    private NumberFormat defaultFloatFormatter;
    private NumberFormat defaultPercentFormatter;

    /** Minimum date which may be parsed */
    private static final long MIN_DATE = 344185643393L;

    /** Maximum date which may be parsed */
    private static final long MAX_DATE = 253402293599999L;

    /**
     * The user's preferred time zone, applied to every date formatter and parser made here.
     */
    private TimeZone timeZone;

    private static Logger log = Logger.getLogger(WSStringDictionary.class);
    private Locale locale = null;

    /**
     * Appended to both the input and the parse pattern, so parsing succeeds only if the date
     * fields are followed directly by this literal, which rejects trailing text.
     */
    private static final String FORMAT_HELPER = "end";

    public WSStringDictionary(WSContext context) {
        this(context.getUser(), context);
    }

    public WSStringDictionary(WSUser user,WSContext context) {
        // The locale comes from the user's display language and the time zone from their
        // preferences.
        locale = user.getDisplayLanguage().getLocale();
        timeZone = user.getPreferences().getTimeZone();

        try {

            String isoLang = locale.getLanguage();
            // A language-specific file, such as custom_strings_de.properties for German, is tried
            // first. The generic custom_strings.properties is the fallback.
            WSNode configurationFile = isoLang==null ? null : context.getAisManager().getNode("/Customization/custom_strings_"+isoLang.toLowerCase()+".properties");
            if (configurationFile == null) {
                configurationFile = context.getAisManager().getNode("/Customization/custom_strings.properties");
            }
            if (configurationFile == null) {
                throw new WSRuntimeException("Failed to load custom string dictionary. Does custom_strings.properties exist?");
            }
            InputStream is = configurationFile.getInputStream();
            PropertyResourceBundle prb = new PropertyResourceBundle(is);
            // The stream is closed as soon as the bundle has read it.
            FileUtils.close(is);
            resourceBundle = prb;

            if (null == resourceBundle) {
                throw new WSRuntimeException("Resource bundle is not located");
            }
        } catch (MissingResourceException e) {
            log.error("a");
            log.error("ERROR", e);
            throw new WSRuntimeException("Failed to load custom string dictionary. Does custom_strings.properties exist?");
        } catch (IOException e) {
            log.error("b");
            log.error("ERROR", e);
            throw new WSRuntimeException("Failed to load custom string dictionary. Does custom_strings.properties exist?");
        } catch (WSAisException e) {
            log.error("c");
            log.error("ERROR", e);
            throw new WSRuntimeException("Failed to load custom string dictionary. Does custom_strings.properties exist?");
        }

        defaultDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,locale);
        defaultDateTimeFormatter.setTimeZone(timeZone);
        defaultDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT,locale);
        defaultDateFormatter.setTimeZone(timeZone);
        defaultNumberFormatter = NumberFormat.getInstance(locale);
        defaultCurrencyFormatter = NumberFormat.getCurrencyInstance(locale);
        defaultFloatFormatter = NumberFormat.getInstance(locale);
        defaultPercentFormatter = NumberFormat.getPercentInstance(locale);
        // With no minimum fraction digits, whole percentages print without decimals. The maximum
        // is set on each call.
        defaultPercentFormatter.setMinimumFractionDigits(0);
    }

    public synchronized String getFormattedPercentage(double percLvl, int decimalPlaces) {
        // The shared formatter's maximum is changed on every call; synchronization keeps another
        // thread from changing it before format runs. For example, 0.1234 with 1 decimal place
        // formats as 12.3% in an English locale.
        defaultPercentFormatter.setMaximumFractionDigits(decimalPlaces);
        return defaultPercentFormatter.format(percLvl);
    }

    public synchronized String getFormattedFloat(double value, int minDecimals, int maxDecimals) {
    	// NaN is formatted as 0.
    	if(Double.isNaN(value)) value = 0;
        defaultFloatFormatter.setMinimumFractionDigits(minDecimals);
        defaultFloatFormatter.setMaximumFractionDigits(maxDecimals);
        return defaultFloatFormatter.format(value);
    }

    public String getFormattedCurrency(double value, Currency currency, boolean showCurrencySymbol) {
        if (!showCurrencySymbol) {
            // Without a symbol, the value is formatted as a plain number with exactly the
            // currency's default fraction digits, for example 2 for most currencies.
            return getFormattedFloat(value, currency.getDefaultFractionDigits(),currency.getDefaultFractionDigits());
        }
        // A fresh currency formatter replaces the shared field, so parseCurrency afterwards uses
        // the last currency set here.
        defaultCurrencyFormatter = NumberFormat.getCurrencyInstance(locale);
        defaultCurrencyFormatter.setCurrency(currency);
        defaultCurrencyFormatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        defaultCurrencyFormatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        return defaultCurrencyFormatter.format(value);
    }



    public String getString(String token) {
        // Tokens starting with "." or "noDisplay" always give an empty string. Any lookup failure
        // gives back the token itself, for example "common.ok" when it is missing.
        if (token.startsWith(".") || token.startsWith("noDisplay"))
            return "";
        String string = null;
        try {
            string = resourceBundle.getString(token);
        } catch (Exception e) {
            string = token;
        }
        return string;
    }

    /**
     * Unlike getString, a missing token is an error here.
     */
    public String getCheckString(String token) {
        try {
            return resourceBundle.getString(token);
        } catch (MissingResourceException e) {
            throw new WSRuntimeException("Expected dictionary token " + token
                    + " not found.", e);
        }
    }


    /**
     * Both a missing token and a non-integer value raise WSRuntimeException.
     */
    public int getInt(String token) {
        try {
            return Integer.parseInt(resourceBundle.getString(token));
        } catch (MissingResourceException e) {
            throw new WSRuntimeException("Expected dictionary token " + token + " not found.");
        } catch (NumberFormatException e) {
            throw new WSRuntimeException("Dictionary token " + token + " expected to have integer value.");
        }
    }

    public Date parseDate(String dateStr) {
        // Date-only input defaults to 17:00:00 with millisecond 3, the value that marks that no
        // time was given.
        return parseDate(dateStr, EOD, 0, 0, NO_TIME_MARK);
    }

    public Date parseDate(String dateStr,boolean checkBoundaries) {
        return parseDate(dateStr, EOD, 0, 0, NO_TIME_MARK, checkBoundaries);
    }

    public Date parseDate(String dateStr, int h, int min, int s, int ms) {
        return parseDate(dateStr, h, min, s, ms, true);
    }
    
    /**
     * A string that parses as a long is taken as epoch milliseconds. Otherwise the date-time
     * pattern is tried, then the date-only pattern, with strict parsing in the user's time zone.
     * The date-only branch sets the given time fields. The result is null on any parse failure, on
     * a year that correctSingleDigitYears rejects, or, when checkBoundaries is true, if the time
     * is not strictly between MIN_DATE and MAX_DATE.
     */
    private Date parseDate(String dateStr, int h, int min, int s, int ms, boolean checkBoundaries) {

        Date date;
        try {
            date = new Date(Long.parseLong(dateStr));
        } catch (NumberFormatException e) {
            String format;
            SimpleDateFormat formater;
            try {
                // The helper is appended once here. The date-only fallback below reuses this
                // already-extended string, so its pattern adds only the quoted literal.
                dateStr = dateStr.trim() + FORMAT_HELPER;
                format = ((SimpleDateFormat) defaultDateTimeFormatter).toPattern() + "'" + FORMAT_HELPER + "'";
                formater = new SimpleDateFormat(format, locale);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                formater.setLenient(false);
                formater.setTimeZone(timeZone);
                formater.parse(dateStr);
                // The parser's calendar still holds the parsed fields, so it can be adjusted
                // before the Date is built.
                Calendar c = formater.getCalendar();
                date = correctSingleDigitYears(c);
            } catch (ParseException e1) {
                try {
                    // Date-only input, such as a short date with no time, fails the date-time
                    // pattern and lands here.
                    format = ((SimpleDateFormat) defaultDateFormatter).toPattern() + "'" + FORMAT_HELPER + "'";
                    formater = new SimpleDateFormat(format, locale);
                    formater.setLenient(false);
                    formater.setTimeZone(timeZone);
                    formater.parse(dateStr);
                    Calendar c = formater.getCalendar();
                    c.set(Calendar.HOUR_OF_DAY, h);
                    c.set(Calendar.MINUTE, min);
                    c.set(Calendar.SECOND, s);
                    c.set(Calendar.MILLISECOND, ms);
                    date = correctSingleDigitYears(c);
                } catch (ParseException ex2) {
                    return null;
                }
            }

        }

        // rejected year
        if (date == null)
            return null;

        long time = date.getTime();
        if(!checkBoundaries)
            return date;
        else
            return (time > MIN_DATE) && (time < MAX_DATE) ? date : null;
    }

    /**
     * Corrects the date if it was defined with 1 digit year.
     * @param c date to be corrected.
     * @return corrected date.
     */
    public static Date correctSingleDigitYears(Calendar c) {
        // Years 0 to 9 get 2000 added, so year 7 becomes 2007. Years 10 to 99 and 1000 to 9999 are
        // kept. Negative years, 100 to 999, and 10000 or more return null, which parseDate passes
        // on as null.
        int year = c.get(Calendar.YEAR);
        if (year < 0)
            return null;
        if (0 <= year && year <= 9)
            c.set(Calendar.YEAR, year+2000);
        else if (10 <= year && year <= 99 ) 
            ;// do nothing
        else if (100 <= year && year <= 999)
            return null;
        else if (1000 <= year && year <= 9999 ) 
            ; // do nothing
        else if (10000 <= year)
            return null;
        return c.getTime();
    }

    public String getFormattedString(String token, Object... elements) {
        // A missing token becomes the pattern itself, through getString's fallback.
        MessageFormat mf = new MessageFormat(getString(token));
        mf.setLocale(locale);
        return mf.format(elements);
    }

    public String getFormattedDate(Date date) {
        return defaultDateFormatter.format(date);
    }

    public String getFormattedDateTime(Date date) {
        return defaultDateTimeFormatter.format(date);
    }

    public String getFormattedDate(Date date, String format) {
        // A new formatter is built per call, so the custom pattern does not touch the shared one.
        SimpleDateFormat df = new SimpleDateFormat(format, locale);
        df.setTimeZone(timeZone);
        return df.format(date);
    }

    public String getFormattedNumber(long number) {
        return defaultNumberFormatter.format(number);
    }

    public String getFormattedNumber(long number, String pattern) {
        // A fresh formatter is used, so applyPattern does not change the shared default. If the
        // locale's formatter is not a DecimalFormat, a pattern cannot be applied, and the method
        // throws.
        NumberFormat df = NumberFormat.getInstance(locale);
        if (df instanceof DecimalFormat) {
            ((DecimalFormat) df).applyPattern(pattern);
            return df.format(number);
        } else {
            throw new WSRuntimeException("unsupported number formatter: "+df);
        }
    }

    public String getFormattedNumber(double number) {
        return defaultNumberFormatter.format(number);
    }

    public String getFormattedNumber(float number) {
        return defaultNumberFormatter.format(number);
    }

    public String getFormattedNumber(float number, String pattern) {
        NumberFormat df = NumberFormat.getInstance(locale);
        if (df instanceof DecimalFormat) {
            ((DecimalFormat) df).applyPattern(pattern);
            return df.format(number);
        } else {
            throw new WSRuntimeException("unsupported number formatter: "+df);
        }
    }

    public String getFormattedNumber(double number, String pattern) {
        NumberFormat df = NumberFormat.getInstance(locale);
        if (df instanceof DecimalFormat) {
            ((DecimalFormat) df).applyPattern(pattern);
            return df.format(number);
        } else {
            throw new WSRuntimeException("unsupported number formatter: "+df);
        }
    }


    /**
     * Resolves choice subformats, including choices nested inside choices, before formatting the
     * whole message with args.
     */
    public String getNestedChoiceFormattedString(String msgToken, Object[] args) {
        String pattern = getString(msgToken);
        return resolvePattern(pattern, args);
    }

    /**
     * Scans for "{N,choice" segments. The ",choice" match starts two chars after the brace, so
     * only single-digit argument indexes are recognised. Each whole choice segment, up to its
     * matching brace, is formatted recursively on its own, and the resulting text is spliced in.
     * Example: "A {0,choice,0#no files|1#one file}" with args {1} becomes "A one file", which is
     * then formatted once more. A quote marks the following char to be skipped.
     */
    private String resolvePattern(String pattern, Object[] args) {
        boolean lookingForChoice = false;
        boolean inQuote = false;
        int segmentStart = 0;
        int choiceStart = 0;
        int nestingCount = 0;
        StringBuffer sb = new StringBuffer();

        // The scan starts at index 1, so in a recursive call the segment's own opening brace at
        // index 0 is not taken as a new choice.
        for (int i = 1; i < pattern.length(); i++) {
            char c = pattern.charAt(i);

            if (c == '\'') {
                inQuote = true;
                continue;
            }

            if (!lookingForChoice) {
                // the char after a quote marker is skipped
                if (inQuote) {
                    inQuote = false;
                    continue;
                }
                if (c == '{') {
                    // new element
                    if (pattern.regionMatches(i + 2, ",choice", 0, 7)) {
                        // we found a choice!
                        lookingForChoice = true;
                        nestingCount = 1;
                        choiceStart = i;
                        sb.append(pattern.substring(segmentStart, choiceStart));
                    }
                }
            } else {
                if (inQuote) {
                    // the char after a quote marker is skipped
                    inQuote = false;
                    continue;
                }
                if (c == '{') {
                    // Inside a choice, nested braces are counted so that only the matching closing
                    // brace ends the segment.
                    nestingCount++;
                } else if (c == '}') {
                    nestingCount--;
                    if (nestingCount == 0) {
                        lookingForChoice = false;
                        sb.append(resolvePattern(pattern.substring(choiceStart, i + 1), args));
                        segmentStart = i + 1;
                    }
                }
            }
        }

        // Text after the last choice is appended, then MessageFormat fills in the remaining
        // arguments.
        sb.append(pattern.substring(segmentStart));
        MessageFormat mf = new MessageFormat(sb.toString());
        mf.setLocale(locale);
        return mf.format(args);
    }

    // Parsing methods
    /**
     * Try to parse the given string as a Double with the number format of
     * the user's locale
     * 
     * @param doubleStr
     *            The string to convert to a Double
     * @return Double object if parsing succeeded, null otherwise
     */
    public synchronized Double parseDouble(String doubleStr) {
        if (doubleStr == null) {
            return null;
        }
        // The fullwidth full stop U+FF0E is read as an ordinary decimal point.
        doubleStr = doubleStr.replace('\uff0e', '.');
        // some locales group digits with a non-breaking space
        doubleStr = doubleStr.replace(' ', '\u00A0');

        try {
            // Synchronized because the float formatter is shared with getFormattedFloat, which
            // changes its settings. Parsing stops at the first char it cannot use, so "12abc"
            // gives 12.0; only input with no leading number returns null.
            Number num = defaultFloatFormatter.parse(doubleStr);
            return new Double(num.doubleValue());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Try to parse the given string as a Double with the currency format of
     * the user's locale
     * 
     * @param currencyStr
     *            The string to convert to a Double
     * @return Double object if parsing succeeded, null otherwise
     */
    public Double parseCurrency(String currencyStr) {
        try {
            if (currencyStr == null) {
                return null;
            }

            // Uses whichever currency the last getFormattedCurrency call with a symbol set on the
            // shared formatter.
            Number num = defaultCurrencyFormatter.parse(currencyStr);
            return new Double(num.doubleValue());
        } catch (ParseException e) {
            return null;
        }
    }

}

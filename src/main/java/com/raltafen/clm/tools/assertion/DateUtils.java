package com.raltafen.clm.tools.assertion;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * A single instance shares one DatatypeFactory across all callers.
 */
public enum DateUtils {
    INSTANCE;

    private Logger logger = Logger.getLogger(getClass());
    private DatatypeFactory datatypeFactory;


    /**
     * A factory failure surfaces as an error when the enum is first initialized.
     */
    private DateUtils() {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Cette méthode analyse une date au format XML.
     *
     * @param dateText
     * @return La date XML, ou null si le texte est vide.
     */
    public XMLGregorianCalendar parseToXMLDate(String dateText) {
        // Null and "" give null. Any other text that is not a valid XML date lexical form makes
        // the factory throw IllegalArgumentException.
        if (StringUtils.isEmpty(dateText)) {
            return null;
        }
        return datatypeFactory.newXMLGregorianCalendar(dateText);
    }

    /**
     * Cette méthode analyse une date au format XML.
     *
     * @param dateText
     * @return La date, ou null si le texte est vide.
     */
    public Date parseToDate(String dateText) {
        XMLGregorianCalendar xmlGregorianCalendar = parseToXMLDate(dateText);
        if (xmlGregorianCalendar != null) {
            return xmlGregorianCalendar.toGregorianCalendar().getTime();
        }
        return null;
    }

    /**
     * Date only, in the default time zone, with no time of day and no zone offset.
     */
    public XMLGregorianCalendar currentXMLDate() {
        XMLGregorianCalendar date = datatypeFactory.newXMLGregorianCalendar();
        Calendar cal = GregorianCalendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        if (cal.get(Calendar.ERA) == GregorianCalendar.BC) { // BC years are negative in XML dates
            year = -year;
        }
        date.setYear(year);
        date.setMonth(cal.get(Calendar.MONTH) + 1); // Calendar.JANUARY = 0
        date.setDay(cal.get(Calendar.DAY_OF_MONTH));
        return date;
    }

    /**
     * Full current timestamp with zone offset zero, so it prints with a "Z" suffix.
     */
    public XMLGregorianCalendar currentXMLDateUTC() {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        return datatypeFactory.newXMLGregorianCalendar(cal);
    }

    public XMLGregorianCalendar currentXMLDateTime() {
        return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar());
    }

    /**
     * Expects year, month and day separated by dashes. Fewer than three parts gives null.
     */
    public Integer computeAge(String dateNaissance){
        if(dateNaissance != null && dateNaissance.split("-").length >= 3){
            // 13 and 32 are out-of-range defaults, so an unparsable month or day triggers the
            // January 1st fallback below, as does an unknown month or day written as zero.
            int month=13;
            try{ month=Integer.parseInt(dateNaissance.split("-")[1]);}
            catch (NumberFormatException e){logger.warn(e.getMessage(), e);}
            int day=32;
            try{ day=Integer.parseInt(dateNaissance.split("-")[2]);}
            catch (NumberFormatException e){logger.warn(e.getMessage(), e);}

            String modifiedDate;
            // For example, "1975-xx-10" and "1975-00-00" become "1975-01-01".
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                String year=dateNaissance.split("-")[0];
                modifiedDate=year+"-01-01";
            }else {
                modifiedDate=dateNaissance;
            }
            XMLGregorianCalendar xmlGregorianCalendar=INSTANCE.parseToXMLDate(modifiedDate);
            DateTime now = new DateTime();
            DateTime birth = new DateTime(xmlGregorianCalendar.toGregorianCalendar().getTime());
            // Counts whole years only: someone born on 15 June and evaluated on 14 June forty
            // years later is 39.
            return Years.yearsBetween(birth, now).getYears();
        }
        return null;
    }
}

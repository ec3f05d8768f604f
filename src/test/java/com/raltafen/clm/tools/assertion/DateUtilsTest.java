/*
 * Checks DateUtils, reached through its INSTANCE field, in two areas: parsing ISO-8601 instants
 * into XML and java.util dates, and turning birth dates into whole years of age.
 */
package com.raltafen.clm.tools.assertion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void parsesXmlDates() {
		assertEquals(2015, DateUtils.INSTANCE.parseToXMLDate("2015-04-09T15:54:33.851Z").getYear());
		// 2015-04-09T15:54:33.851Z is 1428594873851 ms after the epoch, so the milliseconds are
		// kept and Z is read as UTC.
		assertEquals(1428594873851L, DateUtils.INSTANCE.parseToDate("2015-04-09T15:54:33.851Z").getTime());
		assertNull(DateUtils.INSTANCE.parseToXMLDate(""));
		assertNull(DateUtils.INSTANCE.parseToDate(null));
	}

	@Test
	public void computesAgeInWholeYears() {
		LocalDate today = LocalDate.now();
		// A birth date one day short of forty years ago gives 39, because the birthday has not
		// been reached yet.
		assertEquals(Integer.valueOf(39), DateUtils.INSTANCE.computeAge(today.minusYears(40).plusDays(1).toString()));
		assertEquals(Integer.valueOf(40), DateUtils.INSTANCE.computeAge(today.minusYears(40).toString()));
		// An unreadable or zero month or day falls back to the plain difference of years. A date
		// with no day part gives null.
		assertEquals(Integer.valueOf(today.getYear() - 1975), DateUtils.INSTANCE.computeAge("1975-xx-10"));
		assertEquals(Integer.valueOf(today.getYear() - 1975), DateUtils.INSTANCE.computeAge("1975-00-00"));
		assertNull(DateUtils.INSTANCE.computeAge("1975-04"));
	}
}

package ch.rzi.timeclock;

// Holiday List Item to Display
class HolidayItem {
	/**
	 * Read-only row for the holiday list; date is held as display text.
	 */
	final String itemname;
	public final boolean enabled;
	final boolean allday;
	final String date;

	// constructor receives all relevant values
	HolidayItem(String itemname, boolean enabled, boolean allday, String date) {
		this.itemname = itemname;
		this.enabled = enabled;
		this.allday = allday;
		this.date = date;
	}
}

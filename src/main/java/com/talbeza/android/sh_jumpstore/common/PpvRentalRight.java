/*
 * Rental right record mapped by Gson from JSON keys for id, content id, start and stop date
 * strings and serial volume. The date getters parse the stored strings with one shared ISO
 * formatter and return null when the string is null or does not parse. The nested body class holds
 * one page of such rights together with the total page count.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.util.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PpvRentalRight {
	@SerializedName("id") public final int rightId;
	@SerializedName("content_id") public final String contentId;
	@SerializedName("rental_start_date") public final String rentalStartDate;
	@SerializedName("rental_stop_date") public final String rentalStopDate;
	@SerializedName("content_serial_volume") public final int contentSerialVolume;

	/**
	 * One formatter instance is shared by every rental right and both getters.
	 */
	public static final SimpleDateFormat dateFormat = DateUtils.isoFormat;
	
	public PpvRentalRight(int rightId, String contentId, String contentName, String rentalStartDate, String rentalStopDate, int contentSerialVolume){
		this.rightId = rightId;
		this.contentId = contentId;
		this.rentalStartDate = rentalStartDate;
		this.rentalStopDate = rentalStopDate;
		this.contentSerialVolume = contentSerialVolume;
	}
	
	public String getContentId() {
		return contentId;
	}

	public int getRightId() {
		return rightId;
	}

	public Date getRentalStartDate() {
		if (rentalStartDate == null) {
			return null;
		}
		Date date = null;
		try {
			// On a ParseException the stack trace is printed and null is returned, the same as for
			// a missing date.
			date = dateFormat.parse(rentalStartDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public Date getRentalStopDate() {
		if (rentalStopDate == null) {
			return null;
		}
		Date date = null;
		try {
			date = dateFormat.parse(rentalStopDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public int getContentSerialVolume() {
		return contentSerialVolume;
	}

	/**
	 * Non-static inner class, so each instance is tied to an enclosing PpvRentalRight.
	 */
	public class PpvRentalRightBody{
		@SerializedName("total_pages") public int totalPages;
		@SerializedName("ppv_rental_rights") public List<PpvRentalRight> ppvRentalRights;

		public List<PpvRentalRight> getPpvRentalRights() {
			if (ppvRentalRights == null) {
				return null;
			}
			// Returns a new list, so adding or removing entries leaves the field alone; the rights
			// themselves are shared.
			return new ArrayList<PpvRentalRight>(ppvRentalRights);
		}

		public int getTotalPages() {
			return totalPages;
		}
	}
}

/*
 * Holds one phone number with its locale and a purpose type. The nested enum maps each purpose
 * both ways to an AlvoVik phone type. Each constant stores a display name that it reads from
 * AppSettings when the enum is created.
 */
package com.ib.lorvavia.model.enableuser;

import settings.AppSettings;

public class PhoneNumber {
	
	public String number;
	public String locale;
	public PhoneType phoneType;
	
	/**
	 * Constructor
	 * @param number - phone number
	 * @param locale
	 * @param phoneType
	 */
	public PhoneNumber(final String number, final String locale, final PhoneType phoneType) {
		this.number = number;
		this.locale = locale;
		this.phoneType = phoneType;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getNumber() {
		return this.number;
	}

	public PhoneType getPhoneType() {
		return this.phoneType;
	}
	
	@Override
	public String toString() {
		return "PhoneNumber{" +
				"number='" + number + '\'' +
				", locale='" + locale + '\'' +
				", phoneType=" + phoneType +
				'}';
	}
	
	/**
	 * Types of purposes for which phone number could be used.
	 */
	public enum PhoneType {
		MOBILE(AlvoVik.PhoneType.MOBILE),
		WORK(AlvoVik.PhoneType.MOBILE_WORK),
		OTHER(AlvoVik.PhoneType.MOBILE_OTHER);

		private final AlvoVik.PhoneType m_lorvaViaPhoneType;
		private final String m_humanReadableName;

		/**
		 * This runs once for each constant when the enum class initializes, so
		 * AppSettings.instance() must be usable by then. The name never changes afterwards, and
		 * toString returns it.
		 */
		PhoneType(AlvoVik.PhoneType lorvaViaPhoneType) {
			this.m_humanReadableName = AppSettings.instance().phoneTypeName(lorvaViaPhoneType);
			this.m_lorvaViaPhoneType = lorvaViaPhoneType;
		}

		/**
		 * Searches the three constants by identity. A null type, or a type no constant maps,
		 * throws RuntimeException instead of returning null.
		 */
		public static PhoneType get(AlvoVik.PhoneType lorvaViaPhoneType) {
			for (PhoneType value : values()) {
				if (value.m_lorvaViaPhoneType == lorvaViaPhoneType) {
					return value;
				}
			}
			throw new RuntimeException("Unsupported PhoneType: " + lorvaViaPhoneType);
		}

		public String humanReadableName() {
			return this.m_humanReadableName;
		}

		public AlvoVik.PhoneType lorvaViaPhoneType() {
			return this.m_lorvaViaPhoneType;
		}

		@Override
		public String toString() {
			return m_humanReadableName;
		}
	}
}

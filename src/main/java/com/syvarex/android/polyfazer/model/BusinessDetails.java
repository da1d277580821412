/*
 * Read-only business record whose fields are exposed only through getters, with no setters in this
 * class, plus one method that turns the contact fields into a multi-line text block.
 */
package com.syvarex.android.polyfazer.model;

import android.content.Context;

import com.syvarex.android.polyfazer.model.base.Entity;
import com.syvarex.android.polyfazer.utils.TextUtils;

public class BusinessDetails extends Entity {
	
	private String name;
	private String website;
	private String taxID;
	private String companyID;
	private String address;
	private String email;
	private String phone;
	private String accountNumber;
	private String variableSymbol;
	private Image logo;

	public String getName() {
		return name;
	}
	
	public String getWebsite() {
		return website;
	}
	
	public String getTaxID() {
		return taxID;
	}
	
	public String getCompanyID() {
		return companyID;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPhone() {
		return phone;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getVariableSymbol() {
		return variableSymbol;
	}

	public Image getLogo() {
		return logo;
	}

	/**
	 * Joins name, website, email and address in that order, one per line, and skips any that are
	 * null or empty. The final trim removes the trailing newline left when address is missing, so
	 * a name "N" and an email "E" give "N\nE". It also strips whitespace at the edges of the first
	 * and last values.
	 */
	public String getContactInfoText(Context context) {
		String contact = "";
		if (TextUtils.INSTANCE.isNotNullOrEmpty(getName())) {
			contact += getName() + "\n";
		}
		if (TextUtils.INSTANCE.isNotNullOrEmpty(getWebsite())){
			contact += getWebsite() + "\n";
		}
		if (TextUtils.INSTANCE.isNotNullOrEmpty(getEmail())) {
			contact += getEmail() + "\n";
		}
		if (TextUtils.INSTANCE.isNotNullOrEmpty(getAddress())) {
			contact += getAddress();
		}
		return contact.trim();
	}
}
